/*
 * Builds the SQL and DataSets behind the permission query reports. Report selections travel as SQL
 * IN-list text such as ('a','b'), produced by toInStr, where ('') means nothing chosen;
 * appendFilters and appendIn add an and-clause only for a real list, so an empty selection takes
 * all rows. getRolePermDS unions function permissions, the field-permission union also used by
 * getRoleFieldPermDs, and one of three data-rule models picked by permission parameters.
 * Positional parameters are gathered in a list in the same order their placeholders are appended.
 * orderByAndFilterResult applies the grid's column filters and sort last.
 */
package kd.bos.permission.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 权限查询报表公共方法
 */
public class PermQueryReportUtil {

	/**
	 * Marks an empty selection; appendIn skips it, and updateAppFilterIfOnlyCloud and
	 * getRolePermDS compare against it.
	 */
	private static final String EMPTY_FILTER = "('')";

	/**
	 * Taken when no dimension type is given; isOrgType treats it and an empty type alike.
	 */
	private static final String DIMTYPE_ORG = "bos_org";

	/**
	 * 过滤器逻辑名 -> 报表过滤字段标识，取自报表定义 /forms/&lt;reportFormId&gt;.properties 的 filter.* 行
	 */
	public static void loadFieldNumMap(Map<String, String> fieldNumMap, String reportFormId) {
		Properties props = new Properties();
		// A missing resource leaves fieldNumMap unchanged instead of failing.
		try (InputStream in = PermQueryReportUtil.class.getResourceAsStream("/forms/" + reportFormId + ".properties")) {
			if (in == null) {
				return;
			}
			// Read as UTF-8 so non-Latin values load intact; Properties.load on a raw stream would
			// assume ISO-8859-1.
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("filter.")) {
				// The logical name is the trimmed text before the first |, e.g.
				// filter.mulorgfilter = org|Org maps "org" to "mulorgfilter"; a value starting
				// with | gives "" and is skipped, and a later key with the same logical name
				// overwrites an earlier one.
				String logicalName = props.getProperty(key).split("\\|", -1)[0].trim();
				if (!logicalName.isEmpty()) {
					fieldNumMap.put(logicalName, key.substring("filter.".length()));
				}
			}
		}
	}

	/**
	 * @return 形如 ('a','b')；为空时返回 ('')
	 */
	public static String idListToStr(DynamicObjectCollection objs) {
		List<Object> ids = new ArrayList<>(8);
		if (objs != null) {
			for (DynamicObject obj : objs) {
				ids.add(obj.getPkValue());
			}
		}
		// A null or empty collection ends as ('').
		return toInStr(ids);
	}

	public static String getFilterEntityNumsStr(DynamicObjectCollection entities) {
		List<Object> nums = new ArrayList<>(8);
		if (entities != null) {
			for (DynamicObject entity : entities) {
				nums.add(entity.getString("number"));
			}
		}
		return toInStr(nums);
	}

	public static String getFilterAppIdsStr(DynamicObjectCollection apps) {
		return idListToStr(apps);
	}

	/**
	 * Nulls are skipped and single quotes doubled, while LinkedHashSet drops repeats but keeps
	 * first-seen order, e.g. [1, 2, 1, "O'K"] gives ('1','2','O''K'); empty or all-null input
	 * gives ('').
	 */
	private static String toInStr(Collection<?> values) {
		Set<String> items = new LinkedHashSet<>(values.size());
		for (Object value : values) {
			if (value != null) {
				items.add('\'' + value.toString().replace("'", "''") + '\'');
			}
		}
		return items.isEmpty() ? EMPTY_FILTER : '(' + String.join(",", items) + ')';
	}

	/**
	 * 只选了云、未选应用时，取这些云下的应用
	 */
	public static String updateAppFilterIfOnlyCloud(String cloudFilter, String appFilter) {
		// An explicit app selection wins over the cloud selection, and with no cloud chosen there
		// is nothing to widen.
		if (EMPTY_FILTER.equals(cloudFilter) || !EMPTY_FILTER.equals(appFilter)) {
			return appFilter;
		}
		// cloudFilter is pasted into the SQL as-is, so it must be list text built by toInStr;
		// clouds with no apps give ('').
		List<Object> appIds = DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fbizcloudid in " + cloudFilter, null, rs -> {
			List<Object> ids = new ArrayList<>(8);
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		});
		return toInStr(appIds);
	}

	public static void appendFilters(StringBuilder sql, String filter, String alias, String column) {
		// E.g. alias a, column fid and filter ('x') append " and a.fid in ('x') ".
		appendIn(sql, filter, alias + '.' + column);
	}

	/**
	 * 维度过滤：组织类型按所选组织，其他维度类型按所选的单个维度
	 */
	public static void appendFilters(StringBuilder sql, String dimType, String orgFilter, Long dim, String alias, String column) {
		// For the org type only the org list applies and dim is ignored; for other types only a
		// non-zero dim narrows, by equality, and orgFilter is ignored.
		if (isOrgType(dimType)) {
			appendFilters(sql, orgFilter, alias, column);
		} else if (dim != null && dim != 0L) {
			// dim is appended as a number, so no quoting is needed; null or 0 means no dimension
			// chosen.
			sql.append(" and ").append(alias).append('.').append(column).append(" = ").append(dim.longValue()).append(' ');
		}
	}

	private static void appendIn(StringBuilder sql, String filter, String column) {
		// Both null or empty text and ('') count as no selection, so no clause is added.
		if (StringUtils.isNotEmpty(filter) && !EMPTY_FILTER.equals(filter)) {
			sql.append(" and ").append(column).append(" in ").append(filter).append(' ');
		}
	}

	private static boolean isOrgType(String dimType) {
		return StringUtils.isEmpty(dimType) || DIMTYPE_ORG.equals(dimType);
	}

	private static String lang() {
		return RequestContext.get().getLang().name();
	}

	private static String localName(String base, String local) {
		// E.g. base a.fname and local al.fname give a case that takes al.fname unless it is null,
		// empty or a single space.
		return "case when " + local + " is null or " + local + " = '' or " + local + " = ' ' then " + base + " else " + local + " end";
	}

	/**
	 * @return appid, app, cloud
	 */
	public static DataSet getCloudAndAppDs(String appFilter, String cloudFilter, String algoKey) {
		StringBuilder sql = new StringBuilder("select a.fid as appid, ").append(localName("a.fname", "al.fname")).append(" as app, ")
				.append(localName("c.fname", "cl.fname")).append(" as cloud ")
				.append("from t_meta_bizapp a ")
				.append("join t_meta_bizcloud c on (c.fid = a.fbizcloudid) ")
				.append("left join t_meta_bizapp_l al on (al.fid = a.fid and al.flocaleid = ?) ")
				.append("left join t_meta_bizcloud_l cl on (cl.fid = c.fid and cl.flocaleid = ?) ")
				.append("where 1=1 ");
		// Each filter starts with " and ", which the "where 1=1" above makes valid.
		appendFilters(sql, appFilter, "a", "fid");
		appendFilters(sql, cloudFilter, "c", "fid");
		// The two ? are the locale for the app name and then the cloud name, in the order they
		// appear in the joins.
		return DB.queryDataSet(algoKey + "_cloudAndAppDs", DBRoute.meta, sql.toString(), new Object[] { lang(), lang() });
	}

	/**
	 * @return dimid, dimtypenum, dimtypename
	 */
	public static DataSet getDimInfoDs(String dimType, String orgFilter, Long dim, String algoKey) {
		StringBuilder sql = new StringBuilder();
		Object[] params = null;
		String idColumn = "fid";
		// Org type reads t_org_org with its localized name, binding the locale to the one ?.
		if (isOrgType(dimType)) {
			sql.append("select d.fid as dimid, d.fnumber as dimtypenum, ").append(localName("d.fname", "dl.fname")).append(" as dimtypename ")
					.append("from t_org_org d left join t_org_org_l dl on (dl.fid = d.fid and dl.flocaleid = ?) where 1=1 ");
			params = new Object[] { lang() };
		} else {
			// 其他维度类型：取其元数据中的表和 id/number/name 字段
			String table = DB.query(DBRoute.meta, "select ftablename from t_meta_entitydesign where fnumber = ?", new Object[] { dimType },
					rs -> rs.next() ? rs.getString(1) : null);
			// Field key to column name of the dimension entity's table, used to find its id,
			// number and name columns.
			Map<String, String> columns = DB.query(DBRoute.meta, "select fkey, fcolumn from t_meta_entityfield where fentitynum = ?",
					new Object[] { dimType }, rs -> {
						Map<String, String> map = new HashMap<>(16);
						while (rs.next()) {
							map.put(rs.getString(1), rs.getString(2));
						}
						return map;
					});
			// Without a table or an id field an empty result with the same three columns is
			// returned, using the impossible condition 1!=1.
			if (StringUtils.isEmpty(table) || !columns.containsKey("id")) {
				return DB.queryDataSet(algoKey + "_dimInfoDs", DBRoute.meta,
						"select fid as dimid, fnumber as dimtypenum, fname as dimtypename from t_org_org where 1!=1");
			}
			idColumn = columns.get("id");
			// number falls back to the id column and name to the number column, so all three
			// output columns always exist.
			String numberColumn = columns.getOrDefault("number", idColumn);
			sql.append("select d.").append(idColumn).append(" as dimid, d.").append(numberColumn).append(" as dimtypenum, d.")
					.append(columns.getOrDefault("name", numberColumn)).append(" as dimtypename from ").append(table).append(" d where 1=1 ");
		}
		// idColumn stays fid for orgs and is the entity's id column otherwise, so the dim equality
		// targets the right column.
		appendFilters(sql, dimType, orgFilter, dim, "d", idColumn);
		// params stays null for non-org types, whose SQL has no placeholder.
		return DB.queryDataSet(algoKey + "_dimInfoDs", DBRoute.basedata, sql.toString(), params);
	}

	/**
	 * @return entity：受该维度类型控制权限的实体编码
	 */
	public static DataSet getSelDimTypeEntity(String dimType, String entityFilter) {
		StringBuilder sql = new StringBuilder("select ed.fnumber as entity from t_meta_entitydesign ed where ed.fpermdimtype = ? ");
		appendFilters(sql, entityFilter, "ed", "fnumber");
		// The one ? binds bos_org when the type is empty, otherwise the type unchanged.
		return DB.queryDataSet(PermQueryReportUtil.class.getName() + "_selDimTypeEntity", DBRoute.meta, sql.toString(),
				new Object[] { isOrgType(dimType) ? DIMTYPE_ORG : dimType });
	}

	/**
	 * 角色的功能权限、字段权限、数据规则
	 * @return roleid, appid, entity, funcpermitem, ctrlfield, ctrlfieldtype, fieldscheme, ctrlmode, propkey,
	 *         datarulepermitem, datarulename, datarule
	 */
	public static DataSet getRolePermDS(String roleIds, String appFilter, String entityFilter, String permFilter) {
		// Only the field-permission and data-rule parts add binds; roleIds and the filters are
		// inlined as list text.
		List<Object> params = new ArrayList<>(16);
		StringBuilder sql = new StringBuilder();
		// 功能权限
		sql.append("select rpd.froleid as roleid, rpd.fbizappid as appid, rpd.fentitytypeid as entity, rpd.fpermitemid as funcpermitem, ")
				.append("'' as ctrlfield, '' as ctrlfieldtype, '' as fieldscheme, '' as ctrlmode, '' as propkey, ")
				.append("'' as datarulepermitem, '' as datarulename, '' as datarule ")
				.append("from t_perm_rolepermdetial rpd where rpd.froleid in ").append(roleIds).append(' ');
		// Filters after the function-permission select stay inside that branch of the union.
		appendFilters(sql, appFilter, "rpd", "fbizappid");
		appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
		appendFilters(sql, permFilter, "rpd", "fpermitemid");
		// 字段权限
		sql.append(" union all select fp.roleid, fp.appid, fp.entity, '' as funcpermitem, fp.ctrlfield, fp.ctrlfieldtype, fp.fieldscheme, ")
				.append("fp.ctrlmode, '' as propkey, '' as datarulepermitem, '' as datarulename, '' as datarule from (");
		// controlMode 1 takes every mode but '0', so the field rows match those of the field
		// report without a mode filter.
		appendRoleFieldPermSql(sql, params, roleIds, appFilter, entityFilter, 1);
		// Wrapping the inner union as fp lets its roleid, appid, entity, ctrlfield, ctrlmode,
		// ctrlfieldtype, fieldscheme order be rearranged into the outer twelve columns.
		sql.append(") fp ");
		// 数据规则
		boolean allPerms = EMPTY_FILTER.equals(permFilter);
		// Old model: rules come only under item 47150e89000000ac and the method returns here, so
		// neither newer rule model is added.
		if (PermCommonUtil.hasEnableOldDataRule()) {
			// The item selection is checked as text within the IN list; with nothing chosen every
			// item counts.
			if (allPerms || permFilter.contains("47150e89000000ac")) {
				sql.append(" union all select rdp.froleid as roleid, dpe.fbizappid as appid, dpe.fentitytypeid as entity, '' as funcpermitem, ")
						.append("'' as ctrlfield, '' as ctrlfieldtype, '' as fieldscheme, '' as ctrlmode, '' as propkey, ")
						.append("'47150e89000000ac' as datarulepermitem, '' as datarulename, dpe.frule as datarule ")
						.append("from t_perm_roledataperm rdp join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
						.append("where rdp.froleid in ").append(roleIds).append(' ');
				appendFilters(sql, appFilter, "dpe", "fbizappid");
				appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
			}
			return DB.queryDataSet(PermQueryReportUtil.class.getName() + "_rolePermDs", DBRoute.permission, sql.toString(), params.toArray());
		}
		// Property rules are added only when no item is chosen or one of these two items is in the
		// selection.
		boolean withProp = allPerms || permFilter.contains("47156aff000000ac") || permFilter.contains("4715a0df000000ac");
		String[] filters = { roleIds, appFilter, entityFilter };
		// Quoted SQL literal used as datarulepermitem on every property row.
		String prop = "'39S84S7P7DKO'";
		// The parameter picks rules attached directly to roles (rdr, rdrp); otherwise rules come
		// through rule sets (rdrs).
		if (PermCommonUtil.hasEnableRoleDataRuleNewModel()) {
			appendRoleRuleSql(sql, params, filters, "rdr", "''", "rdr.fpermitemid",
					"t_perm_roledatarule rdr join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1')");
			// The item filter covers only the item-level select; property rows carry the fixed
			// literal instead.
			appendFilters(sql, permFilter, "rdr", "fpermitemid");
			if (withProp) {
				// propkey joins entity and key with a comma, e.g. gl_voucher,org.
				appendRoleRuleSql(sql, params, filters, "rdrp", "rdrp.fpropentnum || ',' || rdrp.fpropkey", prop,
						"t_perm_roledatarule_prop rdrp join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1')");
			}
		} else {
			String from = "t_perm_roledatarules rdrs join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ";
			// Closes the open parenthesis of the dr join in each from and keeps only enabled
			// detail rules.
			String detail = " and dr.fisdetail = '1' and dr.fenable = '1')";
			appendRoleRuleSql(sql, params, filters, "rdrs", "''", "dre.fpermitemid", from
					+ "join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) join t_perm_datarule dr on (dre.fdataruleid = dr.fid" + detail);
			// Filters on the rule entry's item, since rule-set rows take their item from dre.
			appendFilters(sql, permFilter, "dre", "fpermitemid");
			if (withProp) {
				appendRoleRuleSql(sql, params, filters, "rdrs", "drp.fpropentnum || ',' || drp.fpropkey", prop, from
						+ "join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) join t_perm_datarule dr on (drp.fdataruleid = dr.fid" + detail);
			}
		}
		// Every data-rule select added above has one locale bind, so params size equals the ?
		// count.
		return DB.queryDataSet(PermQueryReportUtil.class.getName() + "_rolePermDs", DBRoute.permission, sql.toString(), params.toArray());
	}

	/**
	 * One data-rule select of getRolePermDS for the roles, apps and entities in filters; the caller may add the
	 * item filter. Role-rule tables (rdr, rdrp) hold fappid/fentitynum, rule sets take them from drse.
	 */
	private static void appendRoleRuleSql(StringBuilder sql, List<Object> params, String[] filters, String roleAlias,
			String propKey, String permItem, String from) {
		boolean ruleSet = "rdrs".equals(roleAlias);
		// Role-rule rows carry their own app column while rule sets take it from drse.
		String appCol = ruleSet ? "drse.fbizappid" : roleAlias + ".fappid";
		String entityCol = (ruleSet ? "drse" : roleAlias) + ".fentitynum";
		sql.append(" union all select ").append(roleAlias).append(".froleid as roleid, ").append(appCol).append(" as appid, ")
				.append(entityCol).append(" as entity, '' as funcpermitem, '' as ctrlfield, '' as ctrlfieldtype, '' as fieldscheme, ")
				.append("'' as ctrlmode, ").append(propKey).append(" as propkey, ").append(permItem).append(" as datarulepermitem, ")
				.append(localName("dr.fname", "drl.fname")).append(" as datarulename, dr.frule as datarule from ").append(from)
				.append(" left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ?) ")
				.append("where ").append(roleAlias).append(".froleid in ").append(filters[0]).append(' ');
		// Added right after the text holding its ?, keeping binds in placeholder order.
		params.add(lang());
		// appendIn takes the full column because appCol may belong to drse rather than roleAlias.
		appendIn(sql, filters[1], appCol);
		appendIn(sql, filters[2], entityCol);
	}

	/**
	 * 角色的字段权限
	 * @param controlMode 1: every mode but '0'; else that mode
	 * @return roleid, appid, entity, ctrlfield, ctrlmode, ctrlfieldtype, fieldscheme
	 */
	public static DataSet getRoleFieldPermDs(String roleIds, String appFilter, String entityFilter, int controlMode) {
		List<Object> params = new ArrayList<>(12);
		StringBuilder sql = new StringBuilder();
		// With controlMode 1 the binds are only mode texts and locales; other modes add one mode
		// bind per select.
		appendRoleFieldPermSql(sql, params, roleIds, appFilter, entityFilter, controlMode);
		return DB.queryDataSet(PermQueryReportUtil.class.getName() + "_roleFieldPermDs", DBRoute.permission, sql.toString(), params.toArray());
	}

	private static void appendRoleFieldPermSql(StringBuilder sql, List<Object> params, String roleIds, String appFilter,
			String entityFilter, int controlMode) {
		// 字段权限明细
		sql.append("select rfp.froleid as roleid, fpd.fbizappid as appid, fpd.fentitytypeid as entity, fpd.ffieldname as ctrlfield, ");
		// Adds two ? ahead of the where clause, so their binds precede the mode filter's bind.
		appendCtrlMode(sql, params, "fpd");
		sql.append(" as ctrlmode, '' as ctrlfieldtype, '' as fieldscheme ")
				.append("from t_perm_rolefieldperm rfp join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
				.append("where rfp.froleid in ").append(roleIds).append(' ');
		appendCtrlModeFilter(sql, params, "fpd", controlMode);
		appendFilters(sql, appFilter, "fpd", "fbizappid");
		appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
		// 字段权限方案：'1' 分类型授权，'2' 分实体明细授权
		for (String fieldFrom : new String[] { "1", "2" }) {
			boolean byType = "1".equals(fieldFrom);
			// By-type rows take the mode from fs and have no field name; detail rows take field
			// and mode from fsd.
			String modeAlias = byType ? "fs" : "fsd";
			sql.append(" union all select rfs.froleid as roleid, rfs.fappid as appid, rfs.fentnum as entity, ")
					.append(byType ? "''" : "fsd.ffieldname").append(" as ctrlfield, ");
			appendCtrlMode(sql, params, modeAlias);
			// The inner join to t_perm_fieldscheme_l drops schemes that have no name in the
			// request language.
			sql.append(" as ctrlmode, ").append(byType ? "fs.fcontrolfieldtype" : "''").append(" as ctrlfieldtype, fsl.fname as fieldscheme ")
					.append("from t_perm_rolefieldscheme rfs join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
					.append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
					.append(byType ? "" : "join t_perm_fieldschemed fsd on fs.fid = fsd.fid ")
					.append("where fs.fenable = '1' and fs.ffieldfrom = '").append(fieldFrom).append("' and rfs.froleid in ").append(roleIds).append(' ');
			// Bound after the two mode texts and before any mode filter bind, matching where the ?
			// sits in the SQL.
			params.add(lang());
			appendCtrlModeFilter(sql, params, modeAlias, controlMode);
			appendFilters(sql, appFilter, "rfs", "fappid");
			appendFilters(sql, entityFilter, "rfs", "fentnum");
		}
	}

	/**
	 * 控制模式显示文本：10 禁止查看，20 禁止编辑
	 */
	private static void appendCtrlMode(StringBuilder sql, List<Object> params, String alias) {
		// Codes 10 and 20 become the two bound texts; any other code, such as '0', passes through
		// unchanged.
		sql.append("case ").append(alias).append(".fcontrolmode when '10' then cast(? as varchar(100)) when '20' then cast(? as varchar(100)) else ").append(alias).append(".fcontrolmode end");
		params.add(ResManager.loadKDString("禁止查看", "PermQueryReportUtil_0", "bos-permission-formplugin", new Object[0]));
		params.add(ResManager.loadKDString("禁止编辑", "PermQueryReportUtil_1", "bos-permission-formplugin", new Object[0]));
	}

	private static void appendCtrlModeFilter(StringBuilder sql, List<Object> params, String alias, int controlMode) {
		if (controlMode != 1) {
			// E.g. controlMode 10 appends " and fpd.fcontrolmode = ? " and binds "10".
			sql.append(" and ").append(alias).append(".fcontrolmode = ? ");
			params.add(String.valueOf(controlMode));
		} else {
			sql.append(" and ").append(alias).append(".fcontrolmode <> '0' ");
		}
	}

	/**
	 * 用户分配通用角色的功能权限行数（与 UserPermissionNewListDataRpt 的 code 2 相同的关联和过滤）
	 */
	public static int getUserRolePermDataCount(Map<String, Object> params) {
		// The filters are read from the caller's map; a missing key is null and appendFilters adds
		// no clause for it.
		String dimType = (String) params.get("selectDimType");
		StringBuilder sql = new StringBuilder("select count(*) from t_perm_userrole ur ")
				.append("join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
				.append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
				.append("where ur.fdimtype = ? ");
		appendFilters(sql, (String) params.get("userFilter"), "ur", "fuserid");
		appendFilters(sql, dimType, (String) params.get("orgFilter"), (Long) params.get("dim"), "ur", "forgid");
		appendFilters(sql, (String) params.get("permFilter"), "rpd", "fpermitemid");
		appendFilters(sql, (String) params.get("entityFilter"), "rpd", "fentitytypeid");
		appendFilters(sql, (String) params.get("appFilter"), "rpd", "fbizappid");
		// The only ? is ur.fdimtype, bound to the dimension type exactly as given in the map.
		return DB.query(DBRoute.permission, sql.toString(), new Object[] { dimType }, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	/**
	 * 按报表列过滤，再按报表排序（无排序时按 defaultFields）
	 */
	public static DataSet orderByAndFilterResult(ReportQueryParam param, DataSet ds, String[] defaultFields) {
		Map<String, String> columnFilters = param.getColumnFilters();
		if (columnFilters != null) {
			for (Map.Entry<String, String> filter : columnFilters.entrySet()) {
				String value = filter.getValue() == null ? "" : filter.getValue();
				// Each filter compares the column's text form, with quotes doubled, e.g. userid 17
				// gives cast(userid as varchar) = '17'; a null value compares against ''.
				ds = ds.filter("cast(" + filter.getKey() + " as varchar) = '" + value.replace("'", "''") + "'");
			}
		}
		String sortInfo = param.getSortInfo();
		if (StringUtils.isBlank(sortInfo)) {
			return ds.orderBy(defaultFields);
		}
		// Sort info is a comma list such as "userid desc, entity"; each part is trimmed and passed
		// to orderBy.
		String[] fields = sortInfo.split(",");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		return ds.orderBy(fields);
	}
}
