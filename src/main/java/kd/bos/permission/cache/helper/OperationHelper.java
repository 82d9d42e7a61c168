/*
 * Reads an entity's operations from metadata as a map from key to name, in fseq order.
 */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OperationHelper {

	/**
	 * 实体的操作项：操作key -> 操作名称
	 */
	public static Map<String, String> getOperationInfoMap(String entityNum) {
		return DB.query(DBRoute.meta, "select fkey, fname from t_meta_entityoperation where fentitynum = ? order by fseq",
				new Object[] { entityNum }, rs -> {
					// LinkedHashMap keeps the query order; a repeated key keeps its first place
					// but takes the last name.
					Map<String, String> map = new LinkedHashMap<>(16);
					while (rs.next()) {
						map.put(rs.getString(1), rs.getString(2));
					}
					return map;
				});
	}
}
