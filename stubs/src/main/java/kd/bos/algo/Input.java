// Stand-in for the host's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
    DataSet read();
}
