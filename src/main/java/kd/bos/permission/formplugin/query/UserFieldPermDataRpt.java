/*
 * Builds a field-permission report that lists, for each user and dimension, which fields are
 * restricted from viewing or editing and which grant each restriction comes from. Role grants come
 * from four SQL sources: user roles, user-group roles, user business roles and user-group business
 * roles. Their rows are turned into readable grant-path text, and their role ids are used to fetch
 * the roles' field permissions, which are joined back to the users. Direct grants come from three
 * more sources and are unioned with the role rows. The combined set is then enriched with
 * dimension, app, cloud and entity data and passed to a shared helper for sorting and filtering.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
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

/**
 * Report data plugin whose query method receives the filter panel values; apart from the algo key,
 * all state lives in locals of each call.
 */
public class UserFieldPermDataRpt extends AbstractReportListDataPlugin {
	
	/**
	 * The class name, used as the Algo key and as the prefix that gives each DbInput a distinct
	 * name.
	 */
	private final String algoKey = this.getClass().getName();
	
	// 权限关联类型
	private static final String PERMTYPE_DIRECTFUNC = "1"; // 直接授权
	/**
	 * These codes are written as literal values into the permtype column of each SQL source and
	 * matched again in procText and procText2 to pick the display text.
	 */
	private static final String PERMTYPE_ROLE = "2"; // 角色
	private static final String PERMTYPE_BIZROLE = "3"; // 业务角色
	private static final String PERMTYPE_USERGRP_ROLE = "4"; // 用户组分配的通用角色
	private static final String PERMTYPE_USRGRP_BIZROLE = "5"; // 用户组分配的业务角色
	
	// 控制类型
	private static final String CTRLMODE_CANNOTREAD = "10"; // 禁止查看
	/**
	 * Matched against the ctrlmode column in procText2; any other mode value is shown unchanged.
	 */
	private static final String CTRLMODE_CANNOTWRITE = "20"; // 禁止编辑
	
	/**
	 * Each text helper loads a localized string by its resource key in the
	 * bos-permission-formplugin project, so labels follow the resource files.
	 */
	private String yes() {
		return ResManager.loadKDString("是",
				"UserFieldPermDataRpt_0", "bos-permission-formplugin",
				new Object[0]);
	}
	
	private String no() {
		return ResManager.loadKDString("否",
				"UserFieldPermDataRpt_1", "bos-permission-formplugin",
				new Object[0]);
	}
	
	private String canNotRead() {
		return ResManager.loadKDString("禁止查看",
				"UserFieldPermDataRpt_2", "bos-permission-formplugin",
				new Object[0]);
	}
	
	private String canNotWrite() {
		return ResManager.loadKDString("禁止编辑",
				"UserFieldPermDataRpt_3", "bos-permission-formplugin",
				new Object[0]);
	}
		
	private String directFunc() {
		return ResManager.loadKDString("直接授权",
				"UserFieldPermDataRpt_4", "bos-permission-formplugin",
				new Object[0]);
	}
	
	/**
	 * The role, business-role and user-group labels end with the dash separator, so procText can
	 * append a quoted name directly after them.
	 */
	private String role() {
		return ResManager.loadKDString("通用角色",
				"UserFieldPermDataRpt_5", "bos-permission-formplugin",
				new Object[0]) + "——";
	}
	
	private String bizRole() {
		return ResManager.loadKDString("业务角色",
				"UserFieldPermDataRpt_6", "bos-permission-formplugin",
				new Object[0]) + "——";
	}
	
	/**
	 * The leading space separates this label from the quoted business-role name that precedes it
	 * in the grant path.
	 */
	private String containRole() {
		return " " + ResManager.loadKDString("包含的通用角色",
				"UserFieldPermDataRpt_7", "bos-permission-formplugin",
				new Object[0]) + "——";
	}
	
	private String usrGrp() {
		return ResManager.loadKDString("用户组",
				"UserFieldPermDataRpt_8", "bos-permission-formplugin",
				new Object[0]) + "——";
	}
	
	private String assign() {
		return ResManager.loadKDString("分配的",
				"UserFieldPermDataRpt_9", "bos-permission-formplugin",
				new Object[0]);
	}
	
	/**
	 * Runs seven SQL sources, combines them with Algo data sets and returns the report rows; an
	 * empty data set is returned early when no permission rows or no cloud/app rows are found.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
		
		Map<String, String> fieldNumMap = new HashMap<>(10);
		// Maps logical filter keys to the real field numbers of the perm_fieldperm_report form;
		// every filter read below goes through this map except controlmode, which is read by its
		// literal key.
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "perm_fieldperm_report");

		FilterInfo filterInfo = reportQueryParam.getFilter();
		// 组织
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
		Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
		// 用户
		DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
		// 实体
		DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		// 应用
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		// 云
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
		// 选择的维度类型
		String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
		// Only the first element is used, as the dimension-type parameter of the direct
		// field-permission query.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
		// 控制模式
		int controlMode = filterInfo.getInt("controlmode");

		// 获取过滤用数据
		String orgFilter = PermQueryReportUtil.idListToStr(orgs);
		// Each filter becomes a string that the appendFilters helpers splice into SQL; entity and
		// app filters use their own builders.
		String userFilter = PermQueryReportUtil.idListToStr(users);
		String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
		String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
		String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
		// 选了云，没选应用的情况,应用进行补充
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
        
        // One Algo instance combines the four role inputs and, later, the three direct-grant
        // inputs.
        Algo algo = Algo.create(algoKey);
        // Bound to every flocaleid placeholder, so names come back in the request language.
        String localeName = RequestContext.get().getLang().name();
        
		// 依据组织类型或维度的权限关联关系(用某个组织关联的角色)
		List<Field> selectFields = new ArrayList<>(8);
		// Row shape shared by all four role sources. The permtype1 to permtype3 columns hold the
		// names along the grant path, and roleid holds the common role reached. Sources that need
		// fewer names fill the rest with empty strings, so all four have the same layout.
		selectFields.add(new Field("userid", DataType.LongType));
		selectFields.add(new Field("dimid", DataType.LongType));
		selectFields.add(new Field("includesubdim", DataType.StringType));
		selectFields.add(new Field("permtype", DataType.StringType));
		Field permtype1Field = new Field("permtype1", DataType.StringType);
		Field permtype2Field = new Field("permtype2", DataType.StringType);
		Field permtype3Field = new Field("permtype3", DataType.StringType);
		Field roleIdField = new Field("roleid", DataType.StringType);
		selectFields.add(permtype1Field);
		selectFields.add(permtype2Field);
		selectFields.add(permtype3Field);
		selectFields.add(roleIdField);
		// 构建 上面权限关联的类型的rowmeta
		RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
		
		// Every SQL source in this method runs on the permission database route.
		String routeKey = DBRoute.permission.getRouteKey();
		
		// 1. 此处按照 通用角色、用户组分配的角色、业务角色 进行分类
		StringBuilder sql = new StringBuilder();
		// 1.1 用户分配的通用角色
		sql.append("select ").append("ur.fuserid as userid,ur.forgid as dimid, ");
		sql.append("ur.fisincludesuborg as includesubdim, ");
		// Each source stamps its own constant as permtype, so the text builder knows which name
		// columns that source filled.
		sql.append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ");
		sql.append("rl.fname as permtype1, ");
		sql.append("'' as permtype2, ");
		sql.append("'' as permtype3, ");
		sql.append("r.fid as roleid ");
		sql.append("from t_perm_userrole ur ");
		// 关联
		sql.append("join t_perm_role r on (ur.froleid = r.fid) ");
		// Placeholders are bound in text order: the language here, then the dimension type in the
		// where clause, matching params below.
		sql.append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ");
		// Disabled roles are excluded here, and the same condition appears in every role source.
		sql.append("where r.fenable = '1' and ur.fdimtype = ? ");
		// 拼接过滤条件
		PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
		// The user and dimension conditions follow the fixed where clause; the dimension overload
		// also receives the selected type and the dim value.
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
		
		// Example: a user holding role R on org 100 yields the row userid, 100, includesubdim,
		// '2', R's name, '', '', R's id.
		Object[] params = {localeName, selectDimType};
		DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput",
				routeKey, sql.toString(), params, rowMeta);
		
		// 1.2 用户组分配的通用角色
		sql.setLength(0);
		// Group membership rows link users to groups, and the group's role assignments supply the
		// dimension and role; permtype1 is the group name and permtype2 the role name.
		sql.append("select ").append("ugs.fuserid as userid,ugr.fdimid as dimid, ");
		sql.append("ugr.fincludesub as includesubdim, ");
		sql.append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ");
		sql.append("ugl.fname as permtype1, ");
		sql.append("rl.fname as permtype2, ");
		sql.append("'' as permtype3, ");
		sql.append("r.fid as roleid ");
		sql.append("from t_sec_usergroupstaff ugs ");
		// 关联
		sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
		sql.append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ");
		sql.append("join t_perm_role r on (ugr.froleid = r.fid) ");
		sql.append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ");
		// 过滤掉角色未启用的
		sql.append("where r.fenable = '1' and ugr.fdimtype = ? ");
		// 拼接过滤条件
		PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
		
		// Three placeholders: the group-name locale, the role-name locale and the dimension type.
		params = new Object[]{localeName, localeName, selectDimType};
		DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput",
				routeKey, sql.toString(), params, rowMeta);
		
		// 1.3用户分配的业务角色
		sql.setLength(0);
		// A business role expands to each common role it contains (brcr) and each dimension it
		// covers (bro). For example, a business role with 2 roles over 3 orgs yields 6 rows for
		// each user who holds it.
		sql.append("select ").append("ubr.fuserid as userid,bro.forgid as dimid, ");
		sql.append("bro.fisincludesuborg as includesubdim,").append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ");
		sql.append("bl.fname as permtype1, ");
		sql.append("rl.fname as permtype2, ");
		sql.append("'' as permtype3, ");
		sql.append("r.fid as roleid ");
		sql.append("from t_perm_userbizrole ubr ");
		// 关联到业务角色下的通用角色
		sql.append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ");
		// 关联到业务角色下的维度
		sql.append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ");
		// 通用角色
		sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
		sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
		// 业务角色
		sql.append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ");
		// 过滤掉角色未启用的
		sql.append("where r.fenable = '1' and bro.fdimtype = ? ");
		// 拼接过滤条件
		PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
		
		// Reuses the previous params array, because this SQL also has the role-name locale, the
		// business-role-name locale and the dimension type as its three placeholders.
		DbInput userBizroleInput = new DbInput(algoKey + "_userBizroleInput",
				routeKey, sql.toString(), params, rowMeta);
		
		// 1.4 用户组分配的业务角色
		sql.setLength(0);
		// Same expansion as the user business role source, reached through group membership; the
		// three name columns carry the group, business role and role names.
		sql.append("select ").append("ugs.fuserid as userid,bro.forgid as dimid, ");
		sql.append("bro.fisincludesuborg as includesubdim, ");
		sql.append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ");
		sql.append("ugl.fname as permtype1, ");
		sql.append("bl.fname as permtype2, ");
		sql.append("rl.fname as permtype3, ");
		sql.append("r.fid as roleid ");
		sql.append("from t_sec_usergroupstaff ugs ");
		// 用户组
		sql.append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
		// 用户组分配到的业务角色
		sql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ");
		// 关联到业务角色下的通用角色
		sql.append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ");
		// 关联到业务角色下的维度
		sql.append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ");
		// 通用角色
		sql.append("join t_perm_role r on (brcr.froleid = r.fid) ");
		sql.append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ");
		// 业务角色
		sql.append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ");
		// 过滤掉角色未启用的
		sql.append("where r.fenable = '1' and bro.fdimtype = ? ");
		// 拼接过滤条件
		PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
		
		// Four placeholders: the group, role and business-role name locales, then the dimension
		// type.
		params = new Object[]{localeName, localeName, localeName, selectDimType};
		DbInput usrGrpBizroleInput = new DbInput(algoKey + "_usrGrpBizroleInput",
				routeKey, sql.toString(), params, rowMeta);
			
		// 合并用户所分配到的所有角色
		DataSet allAssignRelationDs = algo.createDataSet(new Input[] {userRoleInput, usrGrpRoleInput, userBizroleInput, usrGrpBizroleInput});
		// 根据 permtype 将对应字段转为显示文本
		allAssignRelationDs = this.procText(allAssignRelationDs);
		
		// 分配到角色，获取所有的通用角色,一个角色可能分配到多个用户
		Set<String> allComRoleIdSet = new HashSet<>(10);
		// Iterating drains a DataSet, so role ids are read from a copy and the original stays
		// usable for the join; duplicate ids collapse in the set.
		try(DataSet allAssignRelationDsCopy = allAssignRelationDs.copy()) {
			for (Row row : allAssignRelationDsCopy) {
				allComRoleIdSet.add(row.getString("roleid"));
			}
		}
		DataSet allAssignFieldPermDs = null;
		// With no roles found, allAssignFieldPermDs stays null and only direct grants are
		// reported. Otherwise each role's field-permission rows are matched on roleid to every
		// user row holding that role, so a role shared by three users yields three copies of its
		// rows.
		if (!allComRoleIdSet.isEmpty()) {
			StringBuilder allComRoleIds = new StringBuilder();
			allComRoleIds.append('(');
			for (String id : allComRoleIdSet) {
				allComRoleIds.append('\'').append(id).append('\'').append(',');
			}
			// Builds an SQL IN list: for ids 11 and 22 the text is ('11','22'), with the trailing
			// comma removed before the closing bracket.
			allComRoleIds.deleteCharAt(allComRoleIds.length() - 1);
			allComRoleIds.append(')');
			
			// 过滤条件
			DataSet roleFieldPermDs = PermQueryReportUtil.getRoleFieldPermDs(allComRoleIds.toString(),
					appFilter, entityFilter, controlMode);
			// 和用户关联
			allAssignFieldPermDs = roleFieldPermDs.join(allAssignRelationDs)
	    				.on("roleid", "roleid")
	    				.select(new String[] {"userid","dimid","includesubdim","permtype","appid","entity",
	    						"ctrlfield","ctrlmode","ctrlfieldtype","fieldscheme"})
	    				.finish();	  
		}
		
		// 个人，除了分配到角色，还直接授予的权限
		selectFields.remove(permtype1Field);
		// Removing the four name and roleid fields leaves userid, dimid, includesubdim and
		// permtype. The six added fields give the same ten columns, in the same order, as the role
		// join above, so the two sets can be unioned.
		selectFields.remove(permtype2Field);
		selectFields.remove(permtype3Field);
		selectFields.remove(roleIdField);
		selectFields.add(new Field("appid", DataType.StringType));
		selectFields.add(new Field("entity", DataType.StringType));
		selectFields.add(new Field("ctrlfield", DataType.StringType));
		selectFields.add(new Field("ctrlmode", DataType.StringType));
		selectFields.add(new Field("ctrlfieldtype", DataType.StringType));
		selectFields.add(new Field("fieldscheme", DataType.StringType));
		// 构建 上面权限关联的类型的rowmeta
		rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
		
		// 2.1 用户直接授权的字段权限
		sql.setLength(0);
		// The user's field-permission id points to detail rows that give the app, entity, field
		// and control mode; the scheme-only columns are blank.
		sql.append("select ").append("ufp.fuserid as userid,ufp.forgid as dimid, ");
		sql.append("ufp.fisincludesuborg as includesubdim, ");
		sql.append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ");
		sql.append("fpd.fbizappid as appid,fpd.fentitytypeid as entity,fpd.ffieldname as ctrlfield,");
		sql.append("fpd.fcontrolmode as ctrlmode, ");
		sql.append("'' as ctrlfieldtype,");
		sql.append("'' as fieldscheme ");
		sql.append("from t_perm_userfieldperm ufp ");
		// 关联到字段权限
		sql.append("join t_perm_fieldpermdetail fpd on (ufp.ffieldpermid = fpd.fid) ");
		sql.append("where ufp.fdimtype = ? ");
		// 拼接过滤条件
		PermQueryReportUtil.appendFilters(sql, userFilter, "ufp", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufp", "forgid");
		// 在字段权限里补充过滤
		this.addFiltersOnFieldPermDetail(controlMode, sql, appFilter, entityFilter);
		
		// This SQL has one placeholder, and it takes the first suitable dimension type rather than
		// selectDimType itself.
		params = new Object[]{suitableDimType[0]};
		DbInput userDirectFieldPermInput = new DbInput(algoKey + "_userDirectFieldPermInput",
				routeKey, sql.toString(), params, rowMeta);

		// 2.2 用户直接授权的字段权限方案(分类型授权)
		sql.setLength(0);
		// Type-level schemes (ffieldfrom '1') name no single field, so ctrlfield is blank and
		// ctrlfieldtype comes from the scheme.
		sql.append("select ").append("ufs.fuserid as userid,ufs.fdimid as dimid, ");
		sql.append("ufs.fincludesub as includesubdim, ");
		sql.append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ");
		sql.append("ufs.fappid as appid,ufs.fentnum as entity,'' as ctrlfield,");
		sql.append("fs.fcontrolmode as ctrlmode, ");
		sql.append("fs.fcontrolfieldtype as ctrlfieldtype,");
		sql.append("fsl.fname as fieldscheme ");
		sql.append("from t_perm_userfieldscheme ufs ");
		sql.append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ");
		sql.append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ");
		sql.append("where fs.fenable = '1' and fs.ffieldfrom = '1' and ufs.fdimtype = ? ");
		// 添加过滤条件
		if (controlMode != 1) {
			
			// controlMode is written inside quotes, so 10 gives fs.fcontrolmode = '10'; the value
			// 1 instead matches any mode other than '0'.
			sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fs.fcontrolmode <> ").append("'0'");
		}
		// For schemes, the app and entity sit on the user assignment row, so those filters apply
		// to ufs rather than to a detail table.
		PermQueryReportUtil.appendFilters(sql, userFilter, "ufs", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs", "fdimid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "ufs", "fappid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs", "fentnum");
		
		params = new Object[]{localeName, selectDimType};
		DbInput userDirectFieldSchemeTypeInput = new DbInput(
				algoKey + "_userDirectFieldSchemeTypeInput", routeKey, sql.toString(),
				params, rowMeta);
		
		// 2.3 用户直接授权的字段权限方案(分实体明细授权)
		sql.setLength(0);
		// Entity-detail schemes (ffieldfrom '2') list individual fields in fsd, giving one row per
		// field, each with its own control mode.
		sql.append("select ").append("ufs.fuserid as userid,ufs.fdimid as dimid, ");
		sql.append("ufs.fincludesub as includesubdim,");
		sql.append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ");
		sql.append("ufs.fappid as appid,ufs.fentnum as entity,fsd.ffieldname as ctrlfield,");
		sql.append("fsd.fcontrolmode as ctrlmode, ");
		sql.append("'' as ctrlfieldtype,");
		sql.append("fsl.fname as fieldscheme ");
		sql.append("from t_perm_userfieldscheme ufs ");
		sql.append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ");
		sql.append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ");
		sql.append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ");
		sql.append("where fs.fenable = '1' and fs.ffieldfrom = '2' and ufs.fdimtype = ? ");
		
		// 添加过滤条件
		if (controlMode != 1) {
			
			// Here the mode condition applies to each field row, not to the scheme header.
			sql.append(" and fsd.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fsd.fcontrolmode <> ").append("'0'");
		}
		PermQueryReportUtil.appendFilters(sql, userFilter, "ufs", "fuserid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs", "fdimid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "ufs", "fappid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs", "fentnum");
		
		params = new Object[]{localeName, selectDimType};
		DbInput userDirectFieldSchemeDetailInput = new DbInput(
				algoKey + "_userDirectFieldSchemeDetailInput", routeKey, sql.toString(),
				params, rowMeta);
		
		// 直接授权的字段权限集
		DataSet userDirectFieldPermDs = algo.createDataSet(new Input[] {userDirectFieldPermInput, userDirectFieldSchemeTypeInput, userDirectFieldSchemeDetailInput});
		// 根据 permtype 将对应字段转为显示文本
		userDirectFieldPermDs = this.procText2(userDirectFieldPermDs);
		// 所有的字段权限明细
		DataSet allDataDs = userDirectFieldPermDs;
		// Role-derived rows exist only when at least one enabled role was found above.
		if (allAssignFieldPermDs != null) {
			allDataDs = allDataDs.union(allAssignFieldPermDs);
		}
		
		// An empty report still needs a DataSet, so a query whose condition is never true supplies
		// one with no rows.
		if (allDataDs.isEmpty()) {
			allDataDs.close();
			// 返回空结果集
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}	
		
		// 按选择的类型过滤
		DataSet cloudAppEntityRelationDs = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
		// With no cloud or app rows for the chosen filters, the same empty set is returned after
		// closing both open sets.
		if (cloudAppEntityRelationDs.isEmpty()) {
			allDataDs.close();
			cloudAppEntityRelationDs.close();
			// 返回空结果集
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}		
		
		// 维度组织或单据类型名
		DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
		// Adds the dimension type number and name by dimid; dimid itself is not carried into the
		// result.
		allDataDs = allDataDs.join(dimInfoDs)
				.on("dimid", "dimid")
				.select(new String[] {"includesubdim","permtype","userid","dimtypenum","dimtypename",
						"entity","appid","ctrlfield","ctrlmode","ctrlfieldtype","fieldscheme"})
				.finish();
		// Each helper set is closed right after its join has been built.
		dimInfoDs.close();
		// 将应用名和云名添加到结果集
		allDataDs = allDataDs.join(cloudAppEntityRelationDs)
				.on("appid", "appid")
				.select(new String[] {"includesubdim","permtype","userid","dimtypenum","dimtypename","entity",
						"app","cloud","ctrlfield","ctrlmode","ctrlfieldtype","fieldscheme"})
				.finish();
		cloudAppEntityRelationDs.close();
		
		// Entity list for the selected dimension type, narrowed by the entity filter; the join on
		// entity ties each permission row to that list.
		DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
		allDataDs = allDataDs.join(selDimTypeEntity)
				.on("entity", "entity")
				.select(new String[] {"includesubdim","permtype","userid","dimtypenum","dimtypename","entity",
						"app","cloud","ctrlfield","ctrlmode","ctrlfieldtype","fieldscheme"})
				.finish();	   
		selDimTypeEntity.close();
		
		// 添加维度类型名称列
		allDataDs = allDataDs.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
		
		// The shared helper does the final ordering and filtering, given the report parameters and
		// userid as the key column.
		return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, allDataDs, new String[]{"userid"});
		
	}
	
	/**
	 * Appends the control-mode, app and entity conditions on the fpd alias, so it must follow SQL
	 * that joins t_perm_fieldpermdetail as fpd. A controlMode of 1 matches any mode except '0';
	 * any other value must match exactly, e.g. 20 gives fpd.fcontrolmode = '20'.
	 */
	private void addFiltersOnFieldPermDetail(int controlMode, StringBuilder sql, String appFilter, String entityFilter) {
		// 添加过滤条件
		if (controlMode != 1) {
			sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fpd.fcontrolmode <> ").append("'0'");
		}
		PermQueryReportUtil.appendFilters(sql, appFilter, "fpd", "fbizappid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
		
	}

	/**
	 * Rewrites each role-source row into the columns userid, dimid, includesubdim, permtype and
	 * roleid. An includesubdim of '1' becomes the yes text, and anything else, null included,
	 * becomes the no text. Known permtype codes become a grant path; with the Chinese texts, type
	 * '5' with group G, business role B and role R gives 用户组——“G”分配的业务角色——“B” 包含的通用角色——“R”.
	 * Unknown codes stay as they are. Returns null for null input.
	 */
	private DataSet procText(DataSet ds) {
		if (ds == null) {
			return null;
		}
		Algo algo = Algo.create("UserFieldPermDataRpt.procText");
		
		List<Field> selectFields = new ArrayList<>(8);
		selectFields.add(new Field("userid", DataType.LongType));
		selectFields.add(new Field("dimid", DataType.LongType));
		selectFields.add(new Field("includesubdim", DataType.StringType));
		selectFields.add(new Field("permtype", DataType.StringType));
		selectFields.add(new Field("roleid", DataType.StringType));
		// 构建 上面权限关联的类型的rowmeta
		RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		
		// Texts are loaded once before the loop rather than once per row.
		String yesStr = yes();
		String noStr = no();
		String directFuncStr = directFunc();
		String roleStr = role();
		String bizRoleStr = bizRole();
		String containRoleStr = containRole();
		String usrGrpStr = usrGrp();
		String assignStr = assign();
		
		while (ds.hasNext()) {
			Row row = ds.next();
			// 是否包含子节点
			String includeSubDimStr = row.getString("includesubdim");
			if ("1".equals(includeSubDimStr)) {
				includeSubDimStr = yesStr;
			} else {
				includeSubDimStr = noStr;
			}
			// 关联类型
			String permTypeStr = row.getString("permtype");
			// 关联名字，对于角色和业务角色是角色或业务角色的名字，对于用户组是用户组的名字
			String permType1Str = row.getString("permtype1");
			String permType2Str = row.getString("permtype2");
			String permType3Str = row.getString("permtype3");
			// 关联类型显示
			if (PERMTYPE_DIRECTFUNC.equals(permTypeStr)) {
				permTypeStr = directFuncStr;
			} else if (PERMTYPE_ROLE.equals(permTypeStr)) {
				String roleName = permType1Str;
				permTypeStr = new StringBuilder(roleStr).append("“").append(roleName).append("”").toString();
			} else if (PERMTYPE_BIZROLE.equals(permTypeStr)) {
				String bizRoleName = permType1Str;
				String roleName = permType2Str;
				permTypeStr = new StringBuilder(bizRoleStr).append("“").append(bizRoleName).append("”").append(containRoleStr).append("“").append(roleName).append("”").toString();
			} else if (PERMTYPE_USERGRP_ROLE.equals(permTypeStr)) {
				String userGroupName = permType1Str;
				String roleName = permType2Str;
				permTypeStr = usrGrpStr + "“"
						+ userGroupName + "”"
						+ assignStr + roleStr + "“" + roleName + "”";
			} else if (PERMTYPE_USRGRP_BIZROLE.equals(permTypeStr)) {
				String userGroupName = permType1Str;
				String bizRoleName = permType2Str;
				String roleName = permType3Str;
				permTypeStr = new StringBuilder(usrGrpStr).append("“").append(userGroupName).append("”").append(assignStr).append(bizRoleStr).append("“").append(bizRoleName).append("”").append(containRoleStr).append("“").append(roleName).append("”").toString();
			}
			
			
			builder.append(new Object[] { row.get("userid"), row.get("dimid"),
					includeSubDimStr, permTypeStr, row.get("roleid")});
		}
		// The source set is closed after being drained, so callers must use only the returned set.
		ds.close();
		return builder.build();
	}
	
	/**
	 * Keeps the input's ten-column layout and replaces the include-subordinate flag, permtype '1'
	 * and control modes '10' and '20' with display texts; other permtype and mode values pass
	 * through unchanged. Returns null for null input and otherwise closes the input.
	 */
	private DataSet procText2(DataSet ds) {
		if (ds == null) {
			return null;
		}
		Algo algo = Algo.create("UserFieldPermDataRpt.procText2");
		RowMeta rowMeta = ds.getRowMeta();
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		
		String yesStr = yes();
		String noStr = no();
		String directFuncStr = directFunc();
		String canNotReadStr = canNotRead();
		String canNotWriteStr = canNotWrite();
		
		while (ds.hasNext()) {
			Row row = ds.next();
			// 是否包含子节点
			String includeSubDimStr = row.getString("includesubdim");
			if ("1".equals(includeSubDimStr)) {
				includeSubDimStr = yesStr;
			} else {
				includeSubDimStr = noStr;
			}
			// 关联类型
			String permTypeStr = row.getString("permtype");
			// 关联类型显示
			if (PERMTYPE_DIRECTFUNC.equals(permTypeStr)) {
				permTypeStr = directFuncStr;
			}
			
			// 控制模式
			String ctrlModeStr = row.getString("ctrlmode");
			if (CTRLMODE_CANNOTREAD.equals(ctrlModeStr)) {
				ctrlModeStr = canNotReadStr;
			} else if (CTRLMODE_CANNOTWRITE.equals(ctrlModeStr)) {
				ctrlModeStr = canNotWriteStr;
			}
			
			// Values are appended in the order of the input's rowMeta, which is the ten-column
			// order declared in query.
			builder.append(new Object[] { row.get("userid"), row.get("dimid"),
					includeSubDimStr, permTypeStr, row.get("appid"), row.get("entity"), row.get("ctrlfield"),
					ctrlModeStr, row.get("ctrlfieldtype"), row.get("fieldscheme")});
		}
		ds.close();
		return builder.build();
	}
}
