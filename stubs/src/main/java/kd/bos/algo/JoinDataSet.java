// Stand-in for the host's kd.bos.algo.JoinDataSet: a join of two DataSets on equal keys.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private final List<Object[]> picks = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** Each name is taken from the left set when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        for (String f : fields) {
            picks.add(new Object[] {left.getRowMeta().getFieldIndex(f, false) >= 0, f});
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            picks.add(new Object[] {true, f});
        }
        for (String f : rightFields) {
            picks.add(new Object[] {false, f});
        }
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Field> fields = new ArrayList<>();
        List<int[]> picks = new ArrayList<>();
        for (Object[] p : this.picks) {
            boolean isLeft = (Boolean) p[0];
            RowMeta m = isLeft ? lm : rm;
            int idx = m.getFieldIndex((String) p[1], true);
            fields.add(m.getFields()[idx]);
            picks.add(new int[] {isLeft ? 0 : 1, idx, (isLeft ? rm : lm).getFieldIndex((String) p[1], false)});
        }
        List<Object[]> lrows = left.rest();
        List<Object[]> rrows = right.rest();
        int[][] k = new int[keys.size()][2];
        for (int i = 0; i < k.length; i++) {
            k[i][0] = lm.getFieldIndex(keys.get(i)[0], true);
            k[i][1] = rm.getFieldIndex(keys.get(i)[1], true);
        }
        List<Object[]> out = new ArrayList<>();
        boolean[] rightMatched = new boolean[rrows.size()];
        for (Object[] lr : lrows) {
            boolean matched = false;
            for (int j = 0; j < rrows.size(); j++) {
                Object[] rr = rrows.get(j);
                if (type == JoinType.CROSS || matches(lr, rr, k)) {
                    matched = true;
                    rightMatched[j] = true;
                    out.add(pick(picks, lr, rr));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(pick(picks, lr, null));
            }
        }
        if (type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightMatched[j]) {
                    out.add(pick(picks, null, rrows.get(j)));
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static Object[] pick(List<int[]> picks, Object[] lr, Object[] rr) {
        Object[] v = new Object[picks.size()];
        for (int i = 0; i < v.length; i++) {
            int[] p = picks.get(i);
            Object[] src = p[0] == 0 ? lr : rr;
            Object[] other = p[0] == 0 ? rr : lr;
            // A name both sides have is read from the side the row has.
            v[i] = src != null ? src[p[1]] : other != null && p[2] >= 0 ? other[p[2]] : null;
        }
        return v;
    }

    private static boolean matches(Object[] lr, Object[] rr, int[][] k) {
        for (int[] pair : k) {
            Object a = key(lr[pair[0]]);
            if (a == null || !a.equals(key(rr[pair[1]]))) {
                return false;
            }
        }
        return true;
    }

    /** Numbers and their string forms compare equal, as in a database join. */
    private static Object key(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof String && !((String) v).isEmpty() && ((String) v).trim().matches("-?\\d+")) {
            return new BigDecimal(((String) v).trim()).toPlainString();
        }
        return v;
    }
}
