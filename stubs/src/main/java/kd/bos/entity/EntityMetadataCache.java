// Stand-in for the host's kd.bos.entity.EntityMetadataCache: entity types read once from the metadata tables.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    private static MainEntityType read(String name) {
        MainEntityType type = DB.query(DBRoute.meta, "select ftablename from t_meta_entitydesign where fnumber = ?",
                new Object[] {name}, rs -> rs.next() ? new MainEntityType(name, rs.getString(1)) : null);
        if (type == null) {
            throw new KDBizException("Entity " + name + " does not exist.");
        }
        DB.query(DBRoute.meta, "select fkey, fcolumn, fdatatype, frefentity, fisencrypt, fisdesensitize from t_meta_entityfield"
                + " where fentitynum = ? order by fseq", new Object[] {name}, rs -> {
                    while (rs.next()) {
                        type.getProperties().add(new MainEntityType.Field(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), "1".equals(rs.getString(5)), "1".equals(rs.getString(6))));
                    }
                    return null;
                });
        return type;
    }
}
