package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class AppHelper {

	/**
	 * The given app id, else the app of the form from the metadata.
	 */
	public static String getCurAppId(String formNum, String appId) {
		if (StringUtils.isNotEmpty(appId)) {
			return appId;
		}
		return DB.query(DBRoute.meta, "select fbizappid from t_meta_entitydesign where fnumber = ?",
				new Object[] { formNum }, rs -> rs.next() ? rs.getString(1) : null);
	}
}
