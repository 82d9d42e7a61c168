/*
 * Caches permission parameters from t_perm_param in a process-wide map, so each key is queried
 * once and clearAllCache forces fresh reads.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限缓存管理
 */
public class CacheMrg {

	private static final Map<String, String> PERM_PARAMS = new ConcurrentHashMap<>(8);

	/**
	 * Permission parameter from t_perm_param, cached until clearAllCache; a missing key gives "".
	 */
	public static String getPermParam(String key) {
		return PERM_PARAMS.computeIfAbsent(key, k -> {
			String value = DB.query(DBRoute.permission, "select fvalue from t_perm_param where fkey = ?",
					new Object[] { k }, rs -> rs.next() ? rs.getString(1) : null);
			// Caching "" instead of null keeps a missing key from being queried again.
			return value == null ? "" : value;
		});
	}

	public static void clearAllCache() {
		PERM_PARAMS.clear();
	}
}
