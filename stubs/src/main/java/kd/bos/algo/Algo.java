// Stand-in for the host's kd.bos.algo.Algo: builds DataSets from inputs or appended rows.
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            rest[i - 1] = inputs[i].read();
        }
        return inputs[0].read().union(rest);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
