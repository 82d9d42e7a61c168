// Stand-in for the host's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name, true)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String name) {
        return (Long) DataType.LongType.fit(get(name));
    }
}
