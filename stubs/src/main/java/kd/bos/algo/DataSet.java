// Stand-in for the host's kd.bos.algo.DataSet: materialized rows read through a single-pass cursor; expressions run as SQL in H2.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private static Connection algoConnection;

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.ofJdbc(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rest()));
    }

    @Override
    public void close() {
        // Closing here only moves the cursor past the last row, so a copy taken earlier keeps its
        // rows and nothing else is released, whereas the platform's DataSet frees its resources
        // when closed.
        pos = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Values fitted by position to the given columns. */
    public DataSet fitTo(RowMeta meta) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length && i < r.length; i++) {
                v[i] = meta.getFields()[i].getDataType().fit(r[i]);
            }
            out.add(v);
        }
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.FULL);
    }

    /** Appends the others by position; the names and types are this set's, a column with no value yet takes the other's type. */
    public DataSet union(DataSet... others) {
        Field[] fields = rowMeta.getFields().clone();
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet other : others) {
            Field[] of = other.rowMeta.getFields();
            if (of.length != fields.length) {
                throw new IllegalArgumentException("union needs the same column count: " + fields.length + " and " + of.length);
            }
            for (int i = 0; i < fields.length; i++) {
                if (allNull(out, i)) {
                    fields[i] = new Field(fields[i].getName(), of[i].getDataType());
                }
            }
            out.addAll(other.rest());
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static boolean allNull(List<Object[]> rows, int column) {
        for (Object[] r : rows) {
            if (r[column] != null) {
                return false;
            }
        }
        return true;
    }

    public DataSet distinct() {
        return sql("select distinct " + columns() + " from t");
    }

    public DataSet filter(String expr) {
        return sql("select " + columns() + " from t where " + expr + " order by rn__");
    }

    public DataSet addField(String expr, String name) {
        return sql("select " + columns() + ", " + expr + " as " + name + " from t order by rn__");
    }

    public DataSet select(String... fields) {
        return sql("select " + String.join(", ", fields) + " from t order by rn__");
    }

    public DataSet orderBy(String[] fields) {
        return sql("select " + columns() + " from t order by " + String.join(", ", fields) + ", rn__");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Runs a select with no FROM over this set. */
    public DataSet executeSql(String select) {
        return sql(select + " from t");
    }

    private String columns() {
        List<String> names = new ArrayList<>();
        for (Field f : rowMeta.getFields()) {
            names.add(quote(f.getName()));
        }
        return String.join(", ", names);
    }

    static String quote(String name) {
        return '"' + name.toLowerCase() + '"';
    }

    /** Loads the remaining rows into table t (with row number rn__) and runs the query over it. */
    DataSet sql(String query) {
        // Calls run one at a time under a class-wide lock, and each drops and refills the single
        // table t, so a query sees this set's remaining rows plus rn__, their position from zero,
        // a column the platform's DataSet does not add.
        synchronized (DataSet.class) {
            try {
                if (algoConnection == null) {
                    algoConnection = DriverManager.getConnection("jdbc:h2:mem:algo;MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
                }
                try (Statement st = algoConnection.createStatement()) {
                    st.execute("drop table if exists t");
                    StringBuilder ddl = new StringBuilder("create table t (rn__ int");
                    StringBuilder ins = new StringBuilder("insert into t values (?");
                    LinkedHashSet<String> seen = new LinkedHashSet<>();
                    for (Field f : rowMeta.getFields()) {
                        if (!seen.add(f.getName().toLowerCase())) {
                            throw new IllegalArgumentException("duplicate column " + f.getName());
                        }
                        ddl.append(", ").append(quote(f.getName())).append(' ').append(f.getDataType().sqlType);
                        ins.append(", ?");
                    }
                    st.execute(ddl.append(')').toString());
                    try (PreparedStatement ps = algoConnection.prepareStatement(ins.append(')').toString())) {
                        int n = 0;
                        for (Object[] r : rest()) {
                            ps.setInt(1, n++);
                            for (int i = 0; i < r.length; i++) {
                                ps.setObject(i + 2, r[i]);
                            }
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                    try (ResultSet rs = st.executeQuery(query)) {
                        DataSet result = of(rs);
                        st.execute("drop table t");
                        return result;
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
