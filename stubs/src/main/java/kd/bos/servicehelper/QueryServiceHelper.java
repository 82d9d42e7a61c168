// Stand-in for the host's kd.bos.servicehelper.QueryServiceHelper: whether an entity has objects matching the filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        String sql = "select 1 from " + type.getTableName() + " t" + BusinessDataServiceHelper.where(type, filters, params);
        return DB.query(DBRoute.basedata, sql, params.toArray(), rs -> rs.next());
    }
}
