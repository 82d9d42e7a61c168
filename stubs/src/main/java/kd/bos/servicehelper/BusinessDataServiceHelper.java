// Stand-in for the host's kd.bos.servicehelper.BusinessDataServiceHelper: loads and saves entity objects over the entity's table, with their basedata references.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Loads every field of the matching objects; the referenced basedata objects come whole. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is never read, so every column comes back and each basedata reference
        // is loaded in full, whereas the host's load fills only the properties named in that list.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        return query(type, where(type, filters, params), params).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> objs = query(type, " where t." + type.getField("id").getColumn() + " = ?", Collections.singletonList(pk));
        return objs.isEmpty() ? null : objs.get(0);
    }

    /** Inserts or updates each object; one without a pk gets a new one when the entity's pk is a string. */
    public static DynamicObject[] save(IDataEntityType dataEntityType, DynamicObject[] objs) {
        MainEntityType type = (MainEntityType) dataEntityType;
        List<String> columns = new ArrayList<>();
        type.getProperties().forEach(p -> columns.add(((MainEntityType.Field) p).getColumn()));
        String sql = "merge into " + type.getTableName() + " (" + String.join(", ", columns) + ") key ("
                + type.getField("id").getColumn() + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            if ((pk == null || "".equals(pk)) && "string".equals(type.getField("id").getDataType())) {
                obj.set("id", UUID.randomUUID().toString());
            }
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = obj.get(p.getName());
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            DB.execute(DBRoute.basedata, sql, values.toArray());
        }
        return objs;
    }

    static String where(MainEntityType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sql.append(sql.length() == 0 ? " where " : " and ").append(f.toSql(type, "t", params));
                }
            }
        }
        return sql.toString();
    }

    private static List<DynamicObject> query(MainEntityType type, String where, List<Object> params) {
        List<MainEntityType.Field> fields = new ArrayList<>();
        type.getProperties().forEach(p -> fields.add((MainEntityType.Field) p));
        List<String> columns = new ArrayList<>();
        fields.forEach(f -> columns.add("t." + f.getColumn()));
        List<Object[]> rows = DB.query(DBRoute.basedata, "select " + String.join(", ", columns) + " from " + type.getTableName()
                + " t" + where, params.toArray(), rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[fields.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        list.add(row);
                    }
                    return list;
                });
        List<DynamicObject> objs = new ArrayList<>();
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                String ref = fields.get(i).getRefEntity();
                obj.set(fields.get(i).getName(), ref != null && row[i] != null ? loadSingle(row[i], ref) : row[i]);
            }
            objs.add(obj);
        }
        return objs;
    }
}
