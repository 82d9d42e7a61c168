/*
 * Shared permission helpers that read metadata and the permission database using the language and
 * user from RequestContext. An empty dimension type stands for bos_org wherever one is resolved.
 * Feature flags are read through the CacheMrg parameter cache, so they reflect the database only
 * as of the last clearAllCache. Operation logs go to t_perm_log with the time taken when the
 * insert runs.
 */
package kd.bos.permission.cache.util;

import java.sql.Timestamp;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.util.StringUtils;

/**
 * 权限公共方法
 */
public class PermCommonUtil {

	private static final String DIMTYPE_ORG = "bos_org";

	/**
	 * 维度类型名称（当前语言，无则取基本名称）
	 */
	public static String getDimTypeName(String dimType) {
		// A localized name that is null, empty or a single space falls back to the base name from
		// t_meta_entitydesign.
		String sql = "select case when l.fname is null or l.fname = '' or l.fname = ' ' then e.fname else l.fname end "
				+ "from t_meta_entitydesign e left join t_meta_entitydesign_l l on (l.fid = e.fid and l.flocaleid = ?) "
				+ "where e.fnumber = ?";
		// The locale id is the request language's enum name; an unknown dimension type returns no
		// row and therefore "".
		String name = DB.query(DBRoute.meta, sql, new Object[] { RequestContext.get().getLang().name(), dimTypeOrDefault(dimType) },
				rs -> rs.next() ? rs.getString(1) : null);
		return name == null ? "" : name;
	}

	/**
	 * [0]: the form t_perm_userperm, t_perm_userfieldperm and t_perm_userdataperm store (upper case),
	 * [1]: the form t_perm_userpermdetail and t_perm_userfieldscheme store (lower case).
	 */
	public static String[] getSuitableDimType(String dimType) {
		String type = dimTypeOrDefault(dimType);
		// Locale.ROOT keeps the case change independent of the server locale, e.g. bos_org gives
		// {"BOS_ORG", "bos_org"}.
		return new String[] { type.toUpperCase(Locale.ROOT), type.toLowerCase(Locale.ROOT) };
	}

	private static String dimTypeOrDefault(String dimType) {
		return StringUtils.isEmpty(dimType) ? DIMTYPE_ORG : dimType;
	}

	public static boolean hasEnableOldDataRule() {
		// A flag is on only for the exact value "1"; a missing parameter is cached as "" and reads
		// as false.
		return "1".equals(CacheMrg.getPermParam("enableolddatarule"));
	}

	public static boolean hasEnableRoleDataRuleNewModel() {
		return "1".equals(CacheMrg.getPermParam("enableroledatarulenewmodel"));
	}

	public static boolean isEnableSingleBizRole() {
		return "1".equals(CacheMrg.getPermParam("enablesinglebizrole"));
	}

	public static boolean isEnableAuthorityChangeNotice() {
		return "1".equals(CacheMrg.getPermParam("enableauthoritychangenotice"));
	}

	/**
	 * Stored rules may carry \" for ", which the JSON parser rejects.
	 */
	public static String replaceBackSlach(String rule) {
		// Each backslash-quote pair becomes a bare quote, so {\"k\":1} turns into {"k":1}; null
		// passes through.
		return rule == null ? null : rule.replace("\\\"", "\"");
	}

	/**
	 * 空：当前用户属于已启用管理方案的管理员分组；否则为不允许打开的提示
	 */
	public static String validateOpenSuperUserPage() {
		String sql = "select count(*) from t_perm_useradmingroup ua "
				+ "join t_perm_admingroup a on a.fid = ua.fadmingroupid "
				+ "join t_perm_adminscheme s on s.fid = a.fadminscheme "
				+ "where ua.fuserid = ? and s.fenable = '1'";
		int count = DB.query(DBRoute.permission, sql, new Object[] { RequestContext.get().getCurrUserId() },
				rs -> rs.next() ? rs.getInt(1) : 0);
		// One membership in a group of an enabled scheme is enough; the empty string tells the
		// caller the page may open.
		if (count > 0) {
			return "";
		}
		return ResManager.loadKDString("只有管理员才能打开全功能用户页面。", "PermCommonUtil_0", "bos-permission-formplugin", new Object[0]);
	}

	/**
	 * 记录权限操作日志。userId 为空时取当前用户；opDesc 为空时用 oldOpDesc。
	 * logType, oldValue and newValue have no column in t_perm_log and are not stored.
	 */
	public static void addLog(Long userId, String clientIp, String formNum, String objNum, String logType, String opKey,
			MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, Object[] opDescParams, String oldOpDesc,
			String oldValue, String newValue, String appId) {
		String name = opName == null ? null : opName.loadKDString();
		String desc = oldOpDesc;
		if (opDesc != null) {
			// With parameters the loaded text is a String.format pattern, e.g. "deleted %s" with
			// {"R01"} gives "deleted R01"; a non-null opDesc always wins over oldOpDesc.
			desc = opDescParams == null ? opDesc.loadKDString() : String.format(opDesc.loadKDString(), opDescParams);
		}
		// The timestamp comes from the application server clock at insert time; a null userId
		// falls back to the current user.
		DB.execute(DBRoute.permission, "insert into t_perm_log (foptime, fuserid, fappid, fformnum, fobjnum, fopkey, fopname, fopdesc, fclientip) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Timestamp(System.currentTimeMillis()),
				userId == null ? RequestContext.get().getCurrUserId() : userId, appId, formNum, objNum, opKey, name, desc, clientIp);
	}
}
