// Stand-in for the host's kd.bos.servicehelper.permission.PermissionServiceHelper: function-permission and admin checks over the permission tables.
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    /** A full-function user has every permission; others need a direct grant or an enabled role granting the item on that form. */
    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return exists("select 1 from t_perm_superuser where fuserid = ?", userId)
                || exists("select 1 from t_perm_userpermdetail where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?",
                        userId, appId, formId, permItemId)
                || exists("select 1 from t_perm_userrole ur join t_perm_role r on r.fid = ur.froleid and r.fenable = '1'"
                        + " join t_perm_rolepermdetial rpd on rpd.froleid = r.fid"
                        + " where ur.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? and rpd.fpermitemid = ?",
                        userId, appId, formId, permItemId);
    }

    /** Whether the user belongs to an admin group of that admin type. */
    public static boolean isAdminUser(long userId, String adminType) {
        return exists("select 1 from t_perm_useradmingroup ua join t_perm_admingroup a on a.fid = ua.fadmingroupid"
                + " where ua.fuserid = ? and a.fadmintype = ?", userId, adminType);
    }

    private static boolean exists(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next());
    }
}
