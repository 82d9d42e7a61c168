// Stand-in for the host's kd.bos.algo.RowMeta: the columns of a DataSet; names are looked up ignoring case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }
}
