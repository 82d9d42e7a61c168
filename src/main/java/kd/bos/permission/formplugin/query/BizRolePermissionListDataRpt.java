/*
 * Builds the business-role permission report from the filter values. It first reads the enabled
 * common roles linked to the chosen business roles and the permissions inherited through them. It
 * then adds the business roles' supplementary permissions and banned permissions, unions the three
 * sets, and joins in role names, cloud and app, assigned dimensions, dimension details and the
 * entity-to-dimension-type relation. A one-thread pool counts the inherited rows in the
 * background, and the count is checked before the dimension join. Blank business-role and
 * organization filters are replaced with the IDs found by earlier queries, so the order of the
 * queries matters.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 业务角色权限查询
 */
public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Class name, used as the key or key prefix for every DB.queryDataSet call below.
	 */
	private final String algoKey = getClass().getName();
	
	/**
	 * Each text helper loads a localized label on every call; procText and procText2 call them
	 * once per run, before their loops.
	 */
	private String hasRight() {
		return ResManager.loadKDString("有权", "BizRolePermissionListDataRpt_0",
				"bos-permission-formplugin",new Object[0]);
	}
	
	private String banRight() {
		return ResManager.loadKDString("禁用", "BizRolePermissionListDataRpt_1",
				"bos-permission-formplugin",new Object[0]);
	}
	
	/**
	 * The trailing separator is part of the prefix, so procText only needs to append the quoted
	 * role name.
	 */
	private String fromComRole() {
		return ResManager.loadKDString("通用角色", "BizRolePermissionListDataRpt_2",
				"bos-permission-formplugin",new Object[0]) + "——";
	}
	
	private String fromBizRole() {
		return ResManager.loadKDString("补充权限", "BizRolePermissionListDataRpt_3",
				"bos-permission-formplugin",new Object[0]);
	}
	
	private String fromBan() {
		return ResManager.loadKDString("禁用权限", "BizRolePermissionListDataRpt_4",
				"bos-permission-formplugin",new Object[0]);
	}
	
	private String yes() {
		return ResManager.loadKDString("是", "BizRolePermissionListDataRpt_5",
				"bos-permission-formplugin",new Object[0]);
	}
	
	private String no() {
		return ResManager.loadKDString("否", "BizRolePermissionListDataRpt_6",
				"bos-permission-formplugin",new Object[0]);
	}

	/**
	 * Column list projected by the last two joins. procText2 appends row values in exactly this
	 * order, followed by dimtype, so any change here must be mirrored there.
	 */
	private static final String[] QUERY_FIELDS = new String[] { "number", "name", "dimtypenum", "dimtypename",
			"includesubdim", "cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield", "ctrlfieldtype",
			"fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule", "permtype" };
	/**
	 * Permission-source and status codes are written into the SQL as string literals and later
	 * turned into text by procText and procText2.
	 */
	private static final String PERMTYPE_FROMCOMROLE = "1";
	private static final String PERMTYPE_FROMBIZROLE = "2";
	private static final String PERMTYPE_FROMBAN = "3";
	private static final String HASRIGHT_HAS = "1";
	private static final String HASRIGHT_BAN = "2";
	/**
	 * Row limit for inherited permissions, checked by the background count.
	 */
	private static final int MAX_ROWS_4SORT = 1000000;

	/**
	 * Static, so every report instance shares this one worker and its counts run one after
	 * another.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool(BizRolePermissionListDataRpt.class.getSimpleName(),
			1);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {

		// 读取过滤器信息
		Map<String, String> fieldNumMap = new HashMap<>(10);
		// Fills fieldNumMap with the actual filter field keys, which are looked up below by
		// logical names such as orgfilter and dimfilter.
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "bizrole_perm_report");

		FilterInfo filterInfo = reportQueryParam.getFilter();
		// 业务角色
		DynamicObjectCollection bizRoles = filterInfo.getDynamicObjectCollection("selectbizrole");
		// 组织
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
		// 维度
		Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
		// 实体
		DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		// 应用
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		// 功能权限点
		DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
		// 云
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
		// 维度类型
		String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
		// With no dimension type chosen, organizations ("bos_org") are used.
		if (StringUtils.isEmpty(selectDimType)) {
			selectDimType = "bos_org";
		}

		// 1. 拼接过滤语句
		String bizRoleFilter = PermQueryReportUtil.idListToStr(bizRoles);
		String orgFilter = PermQueryReportUtil.idListToStr(orgs);
		String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(objectTypes);
		String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
		String permFilter = PermQueryReportUtil.idListToStr(perms);
		String cloudFilter = PermQueryReportUtil.idListToStr(clouds);

		// appFilter is replaced by the helper's result from cloudFilter, so every later query uses
		// the possibly adjusted app list.
		appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

		// 2. 查询业务角色包含的（启用的）通用角色
		StringBuilder sql = new StringBuilder();
		// Request language name, bound to the flocaleid parameter of the localized-name joins.
		String localeName = RequestContext.get().getLang().name();
		Object[] params = { localeName };

		sql.setLength(0);
		// Enabled common roles per business role. permtype is fixed to '1', and the localized name
		// falls back to the base name when it is null, empty or a single space.
		sql.append("select r.fid as roleid,").append("'").append(PERMTYPE_FROMCOMROLE).append("'").append(" as permtype, ")
		.append("case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
		.append("then r.fname else rl.fname end as permtype1, ")
		.append("bc.fid as bizroleid ").append("from t_perm_role r ")
		.append("left join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
		.append("join t_perm_bizrolecomrole bc on bc.froleid = r.fid ").append("where r.fenable = '1' ");
		// Restricts bc.fid to the chosen business roles.
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bc", "fid");
		DataSet bizroleComroleDs = DB.queryDataSet(algoKey + "_bizroleComroleDs", DBRoute.permission, sql.toString(),
				params);
		
		//*** 拼接最终的角色说明文本
		bizroleComroleDs = procText(bizroleComroleDs);

		Set<String> allComRoleIdSet = new HashSet<>(10);
		Set<String> allBizRoleIdSet = new HashSet<>(10);
		// A copy is iterated so that bizroleComroleDs stays available for the join below;
		// try-with-resources closes the copy.
		try (DataSet bizroleComroleDsCopy = bizroleComroleDs.copy()) {
			for (Row bizroleComroleRow : bizroleComroleDsCopy) {
				allComRoleIdSet.add(bizroleComroleRow.getString("roleid"));
				allBizRoleIdSet.add(bizroleComroleRow.getString("bizroleid"));
			}
		}

		// Stays null when no common roles were found, and the union below then uses only the
		// direct permission sets.
		DataSet bizRoleComRolePermDs = null;
		
		Future<Boolean> future = null;
		// 业务角色通过通用角色继承的功能权限
		if (!allComRoleIdSet.isEmpty()) {
			// Function permissions of all collected common roles, narrowed by the app, entity and
			// permission-item filters.
			DataSet rolePermDs = PermQueryReportUtil.getRolePermDS(idSetToStr(allComRoleIdSet), appFilter, entityFilter, permFilter);
			rolePermDs = rolePermDs.addField("'" + HASRIGHT_HAS + "'", "permstatus");
					
			// The roleid join attaches bizroleid and the permtype text to each permission. The
			// column order must match the two SQL sets for the union.
			bizRoleComRolePermDs = rolePermDs.join(bizroleComroleDs).on("roleid", "roleid")
			.select(new String[] {
					"bizroleid",
					"appid",
					"entity",
					"funcpermitem",
					"permstatus",
					"ctrlfield",
					"ctrlfieldtype",
					"fieldscheme",
					"ctrlmode",
					"propkey",
					"datarulepermitem",
					"datarulename",
					"datarule",
					"permtype"
			}).finish();
			// 在后台统计行数，超出上限时后续抛出异常
			final DataSet finalBizRoleComRolePermDs = bizRoleComRolePermDs.copy();
			// Returns true once a 1,000,001st row is read, and false for 1,000,000 rows or fewer.
			// The copy is closed on both paths.
			future = pool.submit(() -> {
				int count = 0;
				for (Row row : finalBizRoleComRolePermDs) {
					count++;
					if (count > MAX_ROWS_4SORT) {
						finalBizRoleComRolePermDs.close();
						return true;
					}
				}
				finalBizRoleComRolePermDs.close();
				return false;
			});
		}

		// 未选择业务角色时，取包含通用角色的全部业务角色
		if("('')".equals(bizRoleFilter)) {
			bizRoleFilter = idSetToStr(allBizRoleIdSet);
		}

		// 业务角色分配的维度
		sql.setLength(0);
		// Dimensions assigned to each business role for the chosen dimension type, which is bound
		// to fdimtype.
		sql.append("select bo.fid as bizroleid,bo.forgid as dimid, bo.fisincludesuborg as includesubdim ")
		.append("from t_perm_bizroleorg bo ")
		.append("where bo.fdimtype = ? ");
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bo", "fid");
		// Narrows the assignments further by dimension type, chosen organizations and dim.
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");

		params = new Object[] { selectDimType };
		DataSet bizRoleOrgDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);
		// No assignments means no rows. Open sets are released, the count is cancelled, and an
		// empty set is returned from an always-false query. A non-null future implies
		// bizRoleComRolePermDs is non-null.
		if (bizRoleOrgDs.isEmpty()) {
			bizRoleOrgDs.close();
			bizroleComroleDs.close();
			if (future != null) {
				future.cancel(true);
				bizRoleComRolePermDs.close();
			}
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}
		
		// 未选择组织时，取查询到的全部维度
		if("('')".equals(orgFilter)) {
			Set<String> allDimIdSet = new HashSet<>(10);
			DataSet bizRoleOrgDsCopy = bizRoleOrgDs.copy();
			for (Row dimIdRow : bizRoleOrgDsCopy) {
				allDimIdSet.add(dimIdRow.getString("dimid"));
			}
			bizRoleOrgDsCopy.close();
			orgFilter = idSetToStr(allDimIdSet);
		}

		// 权限的查询语句，补充权限
		sql.setLength(0);
		// Supplementary permissions with permstatus '1' and permtype '2'. Blank literal columns
		// keep the schema in the same order as the other sets so the union lines up.
		sql.append(
				"select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entity,bp.fpermitemid as funcpermitem, ")
				.append("'").append(HASRIGHT_HAS).append("'")
				.append(" as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulename,'' as datarule, ")
				.append("'").append(PERMTYPE_FROMBIZROLE).append("'").append(" as permtype ")
				.append("from t_perm_bizroleperm bp ").append("where 1=1 ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bp", "fid");

		PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");

		PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");

		PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");

		DataSet bizRolePermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

		// 权限的查询语句，禁用权限
		sql.setLength(0);
		// Banned permissions use the same column layout, with permstatus '2' and permtype '3'.
		sql.append(
				"select bdp.fid as bizroleid, bdp.fbizappid as appid, bdp.fentitytypeid as entity, bdp.fpermitemid as funcpermitem, ")
				.append("'").append(HASRIGHT_BAN).append("'")
				.append(" as permstatus, '' as ctrlfield, '' as ctrlfieldtype, '' as fieldscheme, '' as ctrlmode, '' as propkey, '' as datarulepermitem, '' as datarulename, '' as datarule, ")
				.append("'").append(PERMTYPE_FROMBAN).append("'").append(" as permtype ")
				.append("from t_perm_bizroledisperm bdp ").append("where 1=1 ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bdp", "fid");

		PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");

		PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");

		PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");

		DataSet bizRoleDisPermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

		// 3. 合并权限，并关联查询出业务角色详情
		DataSet result = bizRoleComRolePermDs == null ? bizRolePermDs.union(bizRoleDisPermDs) : bizRoleComRolePermDs.union(bizRolePermDs,bizRoleDisPermDs);
		// 关闭DataSet 
		bizRolePermDs.close();
		// 关联业务角色
		sql.setLength(0);
		// Business-role number and name, using the same localized-name fallback as the common-role
		// query.
		sql.append("select b.fid as bizroleid, b.fnumber as number, ")
		.append("case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
		.append(" then b.fname else bl.fname end as name ")
		.append("from t_perm_bizrole b ")
		.append("left join t_perm_bizrole_l bl on (b.fid=bl.fid and bl.flocaleid = ?) ")
		.append("where 1=1 ");
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "b", "fid");
		params = new Object[] {localeName};
		DataSet bizroleDs = DB.queryDataSet(algoKey + "_bizroleFDS", DBRoute.permission, sql.toString(), params);
		// Adds number and name to each permission row by bizroleid.
		result = result.join(bizroleDs)
		.on("bizroleid", "bizroleid")
		.select(new String[] { "bizroleid", "number", "name",
			"appid", "entity", "funcpermitem",
			"permstatus", "ctrlfield", "ctrlfieldtype", "fieldscheme",
			"ctrlmode", "propkey", "datarulepermitem", "datarulename",
			"datarule","permtype"})
		.finish();
		
		// 通过云、应用关系，关联出云和应用
		DataSet cloudAppRelationDs = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
		if (cloudAppRelationDs.isEmpty()) {
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");// 应用、云不存在
		}
		// Replaces appid with the cloud and app columns.
		result = result.join(cloudAppRelationDs)
				.on("appid", "appid")
				.select(new String[] { "bizroleid", "number", "name",
					"cloud", "app", "entity", "funcpermitem",
					"permstatus", "ctrlfield", "ctrlfieldtype", "fieldscheme",
					"ctrlmode", "propkey", "datarulepermitem", "datarulename",
					"datarule","permtype" })
				.finish();
		// 云、应用关系
		cloudAppRelationDs.close();
		
		// 维度信息
		DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
		
		// future.get blocks until the background count finishes. An inherited set over the limit
		// aborts the report with the sort-limit exception.
		if (future != null && future.get()) {
			throw new AlgoExceedAllowMaxRows4SortException();
		}
		// Each permission row is repeated once for every dimension assigned to its business role,
		// carrying dimid and includesubdim.
		result = result.join(bizRoleOrgDs).on("bizroleid", "bizroleid")
		.select(new String[] { "number", "name", "dimid",
			"includesubdim", "cloud", "app",
			"entity", "funcpermitem", "permstatus",
			"ctrlfield", "ctrlfieldtype", "fieldscheme",
			"ctrlmode", "propkey", "datarulepermitem", "datarulename",
			"datarule","permtype" })
		.finish();
		// Dimension details are matched on dimid, and the projection settles on QUERY_FIELDS.
		result = result.join(dimInfoDs).on("dimid", "dimid")
				.select(QUERY_FIELDS)
				.finish();
		dimInfoDs.close();
		
		// 实体类型与维度类型的关系
		DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
		
		// Joined on entity with the helper's relation between the dimension type and entities,
		// keeping QUERY_FIELDS.
		result = result.join(selDimTypeEntity).on("entity", "entity")
				.select(QUERY_FIELDS)
				.finish();
		selDimTypeEntity.close();
		// Adds the dimension type's name as a constant last column, dimtype.
		result = result.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
		
		bizRoleOrgDs.close();
		//*** 根据报表传过来的排序字段参数，对最终ds排序并过滤
		DataSet finalDS = PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, result, new String[] {"number", "dimtypenum", "entity"});
		
		//*** 拼接最终的权限状态等文本
		finalDS = procText2(finalDS);
		
		return finalDS;
	}
	
	/**
	 * @param set id集合
	 * @return 形如 ('id1','id2') 的字符串，集合为空时返回 ('')
	 */
	public static String idSetToStr(Set<String> set) {
		if(set == null || set.isEmpty()) {
			return "('')";
		}
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for(String id : set) {
			sb.append('\'').append(id).append('\'').append(',');
		}
		sb.deleteCharAt(sb.length()- 1).append(')');
		return sb.toString();
	}
	
	/**
	 * 角色说明处理
	 * @param ds roleid, permtype, permtype1(角色名称), bizroleid
	 * @return roleid, permtype(说明文本), bizroleid
	 */
	private DataSet procText(DataSet ds) {
		// A null input is passed through unchanged.
		if(ds == null) {
			return null;
		}
		Algo algo = Algo.create("BizRolePermissionListDataRpt.procText");
		//属性定义
		RowMeta rowMeta = ds.getRowMeta();
		// The existing field definitions are reused, so permtype keeps its string type while its
		// value becomes display text.
		RowMeta newRowMeta = new RowMeta(new Field[] {rowMeta.getField("roleid"), rowMeta.getField("permtype"), rowMeta.getField("bizroleid")});
		//生成新的数据集
		DataSetBuilder builder = algo.createDataSetBuilder(newRowMeta);
		String fromComRoleStr = fromComRole();
		// Reads the input to its end and closes it afterwards, so the caller must not reuse ds.
		while (ds.hasNext()) {
			Row row = ds.next();
			
			String permtypeStr = row.getString("permtype");
			String permtype1Str = row.getString("permtype1");
			// For example, a role named Sales gives the common-role prefix, the separator and then
			// “Sales”. Rows with any other code keep the code unchanged.
			if(PERMTYPE_FROMCOMROLE.equals(permtypeStr)) { // 通用角色
				String roleName = permtype1Str;
				permtypeStr = new StringBuilder(fromComRoleStr).append("“").append(roleName).append("”").toString();
			}
			
			builder.append(new Object[] {
					row.get("roleid"),
					permtypeStr,
					row.get("bizroleid")
					
			});
		}
		ds.close();
		return builder.build();
	}
	
	/**
	 * 权限状态、权限来源、是否包含下级的文本处理
	 * @param ds 含 permtype, permstatus, includesubdim 等字段
	 * @return 带文本的ds
	 */
	private DataSet procText2(DataSet ds) {
		// A null input is passed through unchanged.
		if(ds == null) {
			return null;
		}
		Algo algo = Algo.create("BizRolePermissionListDataRpt.procText2");
		//属性定义
		RowMeta rowMeta = ds.getRowMeta();
		//生成新的数据集
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		//提前生成文本
		String hasRightStr = hasRight();
		String banRightStr = banRight();
		String fromBizRoleStr = fromBizRole();
		String fromBanStr = fromBan();
		String yesStr = yes();
		String noStr = no();
		
		while (ds.hasNext()) {
			Row row = ds.next();
			
			String includeSubDimStr = row.getString("includesubdim");
			// Only "1" maps to yes. Any other value, including null, maps to no.
			if("1".equals(includeSubDimStr)) {
				includeSubDimStr = yesStr;
			}else{
				includeSubDimStr = noStr;
			}
			
			String permtypeStr = row.getString("permtype");
			// Codes '2' and '3' become text. Rows from common roles already hold procText's text
			// and match neither code, so they pass through unchanged.
			if(PERMTYPE_FROMBIZROLE.equals(permtypeStr)) {
				permtypeStr = fromBizRoleStr;
			}else if (PERMTYPE_FROMBAN.equals(permtypeStr)){
				permtypeStr = fromBanStr;
			}
			
			String permstatusStr = row.getString("permstatus");
			// Status '1' becomes the has-right label and '2' the banned label. Any other value is
			// kept as it is.
			if (HASRIGHT_HAS.equals(permstatusStr)) {// 有权
				permstatusStr = hasRightStr;
			} else if (HASRIGHT_BAN.equals(permstatusStr)) {// 禁用
				permstatusStr = banRightStr;
			}
			
			builder.append(new Object[] {
					row.get("number"),
					row.get("name"),
					row.get("dimtypenum"),
					row.get("dimtypename"),
					
					includeSubDimStr,
					row.get("cloud"),
					row.get("app"),
					row.get("entity"),
					row.get("funcpermitem"),
					permstatusStr,
					
					row.get("ctrlfield"),
					row.get("ctrlfieldtype"),
					row.get("fieldscheme"),
					row.get("ctrlmode"),
					
					row.get("propkey"),
					row.get("datarulepermitem"),
					row.get("datarulename"),
					row.get("datarule"),
					permtypeStr,
					
					row.get("dimtype")
			});
		}
		// The input is closed only after every row has been copied into the builder.
		ds.close();
		return builder.build();
	}
	
	
}
