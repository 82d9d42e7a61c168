// Stand-in for the host's kd.bos.algo.input.DbInput: a query whose values are fitted to the given RowMeta.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        return DB.queryDataSet(routeKey, new DBRoute(routeKey), sql, params).fitTo(rowMeta);
    }
}
