/*
 * Builds the rows of a report that lists, per user and dimension, the data rules or
 * data-permission entries the user holds. A rule can come directly, through a role, through a
 * business role's contained role, or through a user group's role or business role. query reads the
 * report filters and picks one of two families of SQL, depending on whether the old data-rule
 * model is enabled. Each statement is wrapped in a DbInput that shares one RowMeta. The inputs are
 * merged into one DataSet, procText turns the numeric source codes into readable labels, and the
 * rows are joined with dimension and cloud/app lookups before final ordering and filtering.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Report data plugin whose only entry point is query; the private label helpers and procText exist
 * to turn the raw union of grant queries into display text.
 */
public class UserDataRuleDataRpt extends AbstractReportListDataPlugin {

    /**
     * Key passed to Algo.create and to every DbInput built in query, so all inputs of one report
     * run are tied to the same algorithm context; procText uses its own separate key.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Source codes written as a literal into the permtype column of each SQL branch; procText
     * matches on exactly these strings to choose how to assemble the readable grant path, so a new
     * code here also needs a branch there.
     */
    private static final String PERMTYPE_DIRECTFUNC = "1";
    private static final String PERMTYPE_ROLE = "2";
    private static final String PERMTYPE_BIZROLE = "3";
    private static final String PERMTYPE_USERGRP_ROLE = "4";
    private static final String PERMTYPE_USRGRP_BIZROLE = "5";

    /**
     * select option "yes"
     */
    private String yes() {
        // The yes label replaces an includesubdim value of "1" in procText; it is loaded on each
        // call, so it follows the language of the current request.
        return ResManager.loadKDString("是", "UserDataRuleDataRpt_0", "bos-permission-formplugin");
    }

    /**
     * select option "no"
     */
    private String no() {
        // The no label is used in procText for every includesubdim value other than "1", including
        // null.
        return ResManager.loadKDString("否", "UserDataRuleDataRpt_1", "bos-permission-formplugin");
    }

    /**
     * select option "directFunc"
     */
    private String directFunc() {
        // The directFunc label is the whole permtype text for rows with code PERMTYPE_DIRECTFUNC;
        // no names are appended to it.
        return ResManager.loadKDString("直接授权", "UserDataRuleDataRpt_2", "bos-permission-formplugin");
    }

    /**
     * Ends with a dash separator because procText appends the quoted role name right after it,
     * giving label, dashes, then “name”.
     */
    private String role() {
        return ResManager.loadKDString("通用角色", "UserDataRuleDataRpt_3", "bos-permission-formplugin") + "——";
    }

    /**
     * Same shape as role(): procText follows it with the quoted business role name, then
     * containRole() and the quoted role name.
     */
    private String bizRole() {
        return ResManager.loadKDString("业务角色", "UserDataRuleDataRpt_4", "bos-permission-formplugin") + "——";
    }

    /**
     * Used only after a business role name, to introduce the role that the business role contains.
     */
    private String containRole() {
        return ResManager.loadKDString("包含的通用角色", "UserDataRuleDataRpt_5", "bos-permission-formplugin") + "——";
    }

    /**
     * Opens the text for both user-group codes; procText follows it with the quoted group name and
     * then assign().
     */
    private String usrGrp() {
        return ResManager.loadKDString("用户组", "UserDataRuleDataRpt_6", "bos-permission-formplugin") + "——";
    }

    /**
     * Carries no dash separator because it is always followed by role() or bizRole(), which supply
     * their own.
     */
    private String assign() {
        return ResManager.loadKDString("分配的", "UserDataRuleDataRpt_7", "bos-permission-formplugin");
    }

    /**
     * Returns the merged, labelled and joined rows for the current filter. The DbInputs are only
     * declared up front, and each is filled in the branch that matches the tenant's data-rule
     * model and the selected permission items. An empty result is returned early when nothing was
     * queried, when the queries return no rows, or when the cloud/app lookup is empty.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object reportBasicRTO) throws Throwable {
        // Maps logical filter names such as orgfilter to the actual field keys on the report form,
        // loaded for perm_datarule_report; every filterInfo lookup below goes through this map.
        Map<String, String> fieldNumMap = new HashMap<>(10);
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "perm_datarule_report");

        // Reads each filter value from the report's filter panel; collections may hold several
        // selected objects, while dim and selectDimType are single values.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
        String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));

        // Converts the selected objects into SQL fragment strings that
        // PermQueryReportUtil.appendFilters later places into the where clauses; entity and app
        // use their own converters.
        String orgFilter = PermQueryReportUtil.idListToStr(orgs);
        String userFilter = PermQueryReportUtil.idListToStr(users);
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
        String permFilter = PermQueryReportUtil.idListToStr(perms);

        // The cloud selection is converted first so that updateAppFilterIfOnlyCloud can rewrite
        // appFilter when only clouds were chosen; the rewritten appFilter is what every query and
        // getCloudAndAppDs receive.
        String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

        // Selects between the two SQL families: true uses the data-permission tables
        // (t_perm_userdataperm, t_perm_roledataperm), false uses the data-rule tables.
        boolean enableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        // The old-model queries run only when the permission filter string contains this fixed
        // item id, or is exactly ('') as a whole string; that item id is also written as
        // datarulepermitem in every old-model row.
        boolean containViewPermOrNull = permFilter.contains("47150e89000000ac") ||
                permFilter.equals("('')");
        // Gates the field (prop) rule queries in the new family: they run when the filter contains
        // either of these two ids, or when the filter string is exactly ('').
        boolean containNewOrEditPermOrNull = permFilter.contains("47156aff000000ac") || permFilter.contains("4715a0df000000ac") ||
                permFilter.equals("('')");
        Algo algo = Algo.create(algoKey);
        // The request language name is bound to every flocaleid placeholder, so role, business
        // role, group and rule names come back in the user's language where a localized row
        // exists.
        String localeName = RequestContext.get().getLang().name();

        // One builder is reused for all statements; each statement begins with setLength(0), so a
        // missing reset would prepend the previous SQL.
        StringBuilder sql = new StringBuilder();
        // Column order of the common row layout. Every SQL below selects these 13 aliases in this
        // order, and procText appends its arrays in this order, so the three must change together.
        List<Field> selectFields = new ArrayList<>(8);
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        selectFields.add(new Field("includesubdim", DataType.StringType));
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("entity", DataType.StringType));
        selectFields.add(new Field("datarulepermitem", DataType.StringType));
        selectFields.add(new Field("propkey", DataType.StringType));
        selectFields.add(new Field("datarulename", DataType.StringType));
        selectFields.add(new Field("datarule", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        selectFields.add(new Field("permtype1", DataType.StringType));
        selectFields.add(new Field("permtype2", DataType.StringType));
        selectFields.add(new Field("permtype3", DataType.StringType));
        // Shared by all DbInputs and, through ds.getRowMeta(), by the builder in procText; rows
        // from different branches can be merged only because they share this layout.
        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));

        // 用户直接授权数据权限
        DbInput userDirectDataPermInput = null;
        // 用户直接授权数据规则
        DbInput userDirectDataRuleInput = null;
        // 用户直接授权字段规则
        DbInput userDirectPropRuleInput = null;
        // 用户拥有的角色的数据权限
        DbInput userRoleDataPermInput = null;
        // 用户拥有的角色的数据规则
        DbInput userRoleDataRuleInput = null;
        // 用户拥有的角色的字段规则
        DbInput userRolePropRuleInput = null;
        // 用户拥有的业务角色的数据权限
        DbInput userBizroleDataPermInput = null;
        // 用户拥有的业务角色的数据规则
        DbInput userBizroleDataRuleInput = null;
        // 用户拥有的业务角色的字段规则
        DbInput userBizrolePropRuleInput = null;

        // 用户所在的用户组的角色的数据权限
        DbInput usrGrpRoleDataPermInput = null;
        // 用户所在的用户组的角色的数据规则
        DbInput usrGrpRoleDataRuleInput = null;
        // 用户所在的用户组的角色的字段规则
        DbInput usrGrpRolePropRuleInput = null;
        // 用户所在的用户组的业务角色的数据权限
        DbInput usrGrpBizroleDataPermInput = null;
        // 用户所在的用户组的业务角色的数据规则
        DbInput usrGrpBizroleDataRuleInput = null;
        // 用户所在的用户组的业务角色的字段规则
        DbInput usrGrpBizrolePropRuleInput = null;

        // 用户所有数据规则
        DataSet allDataDS = null;

        // Old data-permission model, used only when the view-item id is in the filter or the
        // filter is ('').
        if (enableOldDataRule && containViewPermOrNull) {
            // Direct grant. Each user data-permission row is joined to its entries, giving one row
            // per entity and app covered, with no names in permtype1 to permtype3.
            sql.append( "select ")
                    .append("udp.fuserid as userid,")
                    .append("udp.forgid as dimid, ")
                    .append("udp.fisincludesuborg as includesubdim, ")
                    .append("dpe.fbizappid as appid, ")
                    .append("dpe.fentitytypeid as entity, ")
                    .append("'47150e89000000ac' as datarulepermitem, ")
                    .append("'' as propkey, ")
                    .append("'' as datarulename, ")
                    .append("dpe.frule as datarule, ")
                    .append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ")
                    .append("'' as permtype1, ")
                    .append("'' as permtype2, ")
                    .append("'' as permtype3 ")
                    .append("from t_perm_userdataperm udp ")
                    .append("join t_perm_datapermentry dpe on (udp.fdatapermid = dpe.fid) ")
                    .append("where udp.fdimtype = ? ");

            // Filter fragments are appended to the where clause after the fdimtype condition,
            // keyed by table alias and column. The overload taking selectDimType, orgFilter and
            // dim handles the dimension column; the permission filter is not applied in this
            // old-model family.
            PermQueryReportUtil.appendFilters(sql, userFilter, "udp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "udp", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Only the first element of the suitable dimension types is bound, and it fills the
            // single placeholder of this statement.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
            Object[] params = {suitableDimType[0]};
            userDirectDataPermInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            // Role grant. The dimension comes from the user-role row, and only enabled roles
            // (r.fenable = '1') contribute; the role name goes into permtype1 for procText.
            sql.setLength(0);
            // 用户拥有的角色的权限
            sql.append("select ")
                    .append("ur.fuserid as userid,")
                    .append("ur.forgid as dimid, ")
                    .append("ur.fisincludesuborg as includesubdim, ")
                    .append("dpe.fbizappid as appid, ")
                    .append("dpe.fentitytypeid as entity, ")
                    .append("'47150e89000000ac' as datarulepermitem, ")
                    .append("'' as propkey, ")
                    .append("'' as datarulename, ")
                    .append("dpe.frule as datarule, ")
                    .append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ")
                    .append("rl.fname as permtype1, ")
                    .append("'' as permtype2, ")
                    .append("'' as permtype3 ")
                    .append("from t_perm_userrole ur ")
                    .append("join t_perm_role r on (ur.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and ur.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Parameters follow placeholder order: the locale for the rl join, then the dimension
            // type for ur.fdimtype.
            params = new Object[]{localeName, selectDimType};
            userRoleDataPermInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            // Business role grant. Roles are reached through t_perm_bizrolecomrole, and dimension
            // and include-sub flag come from t_perm_bizroleorg rather than from the user row.
            // permtype1 is the business role name and permtype2 is the contained role name.
            sql.setLength(0);
            // 用户拥有的业务角色对应的通用角色权限
            sql.append("select ")
                    .append("ubr.fuserid as userid,")
                    .append("bro.forgid as dimid, ")
                    .append("bro.fisincludesuborg as includesubdim,")
                    .append("dpe.fbizappid as appid,")
                    .append("dpe.fentitytypeid as entity,")
                    .append("'47150e89000000ac' as datarulepermitem,")
                    .append("'' as propkey,")
                    .append("'' as datarulename,")
                    .append("dpe.frule as datarule,")
                    .append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ")
                    .append("bl.fname as permtype1, ")
                    .append("rl.fname as permtype2, ")
                    .append("'' as permtype3 ")
                    .append("from t_perm_userbizrole ubr ")
                    .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                    .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                    .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid ) ")
                    .append("left join t_perm_bizrole_l bl on ( br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and bro.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Two locales fill the rl and bl joins, in the order they appear in the SQL, and then
            // the dimension type.
            params = new Object[]{localeName, localeName, selectDimType};
            userBizroleDataPermInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            // User group role grant. Each group member gets the group's role assignment; dimension
            // comes from t_perm_usrgrprole and the group name goes into permtype1.
            sql.setLength(0);
            // 用户所在的用户组拥有的角色对应的权限
            sql.append("select ")
                    .append("ugs.fuserid as userid,")
                    .append("ugr.fdimid as dimid, ")
                    .append("ugr.fincludesub as includesubdim,")
                    .append("dpe.fbizappid as appid,")
                    .append("dpe.fentitytypeid as entity,")
                    .append("'47150e89000000ac' as datarulepermitem,")
                    .append("'' as propkey,")
                    .append("'' as datarulename,")
                    .append("dpe.frule as datarule,")
                    .append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ")
                    .append("ugl.fname as permtype1, ")
                    .append("rl.fname as permtype2, ")
                    .append("'' as permtype3 ")
                    .append("from t_sec_usergroupstaff ugs ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid ) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                    .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and ugr.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpRoleDataPermInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            // User group business role grant, the longest path: group, then business role, then
            // contained role, with all three names in permtype1 to permtype3.
            sql.setLength(0);
            // 用户所在用户组拥有的业务角色对应的通用角色权限
            sql.append("select ")
                    .append("ugs.fuserid as userid,")
                    .append("bro.forgid as dimid, ")
                    .append("bro.fisincludesuborg as includesubdim,")
                    .append("dpe.fbizappid as appid,")
                    .append("dpe.fentitytypeid as entity,")
                    .append("'47150e89000000ac' as datarulepermitem,")
                    .append("'' as propkey,")
                    .append("'' as datarulename,")
                    .append("dpe.frule as datarule,")
                    .append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ")
                    .append("ugl.fname as permtype1, ")
                    .append("bl.fname as permtype2, ")
                    .append("rl.fname as permtype3 ")
                    .append("from t_sec_usergroupstaff ugs ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid ) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid =ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                    .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                    .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                    .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and bro.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Three locales for ugl, rl and bl in SQL order, then the dimension type.
            params = new Object[]{localeName, localeName, localeName, selectDimType};
            usrGrpBizroleDataPermInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
        }

        // Data-rule model. These queries also restrict on permFilter, and the datarulepermitem
        // column is read from the tables instead of being a constant.
        if (!enableOldDataRule) {
            sql.setLength(0);
            // Direct user data rules. Only rules that are detail rules and enabled are joined, and
            // the name column comes from appendDataRuleNameSelectStr.
            sql.append("select ")
                    .append("ud.fuserid as userid,")
                    .append("ud.fdimid as dimid, ")
                    .append("ud.fisincludesub as includesubdim,")
                    .append("ud.fappid as appid,")
                    .append("ud.fentitynum as entity,")
                    .append("ud.fpermitemid as datarulepermitem, ")
                    .append("'' as propkey, ");
            // Inserts the datarulename column, with its trailing comma, between propkey and
            // datarule, keeping the column order of selectFields.
            appendDataRuleNameSelectStr(sql);
            sql.append("dr.frule as datarule, ")
                    .append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ")
                    .append("'' as permtype1, ")
                    .append("'' as permtype2, ")
                    .append("'' as permtype3 ")
                    .append("from t_perm_userdatarule ud ")
                    .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where ud.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ud", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ud", "fdimid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "ud", "fentitynum");
            PermQueryReportUtil.appendFilters(sql, appFilter, "ud", "fappid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "ud", "fpermitemid");
            // Two placeholders: the locale for drl, then the dimension type.
            Object[] params = new Object[]{localeName, selectDimType};
            userDirectDataRuleInput = new DbInput(algoKey,
                    DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            //当前租户是否启用了新数据规则控制模型
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

            sql.setLength(0);
            // New role model: role rules come straight from t_perm_roledatarule, which carries
            // app, entity and permission item itself. The rule join only requires fenable = '1'
            // and does not check fisdetail.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ur.fuserid as userid,")
                        .append("ur.forgid as dimid, ")
                        .append("ur.fisincludesuborg as includesubdim,")
                        .append("rdr.fappid as appid,")
                        .append("rdr.fentitynum as entity,")
                        .append("rdr.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ")
                        .append("rl.fname as permtype1, ")
                        .append("'' as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_perm_userrole ur ")
                        .append("join t_perm_roledatarule rdr on (ur.froleid = rdr.froleid) ")
                        .append("join t_perm_role r on (ur.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ur.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Three placeholders in SQL order: rl locale, drl locale, dimension type.
                params = new Object[]{localeName, localeName, selectDimType};
                userRoleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // Rule-set model. A role links to rule sets (t_perm_roledatarules), each set entry
                // names an app and entity, and each entry lists rules with their permission item.
                // Only detail, enabled rules are kept.
                sql.append("select ")
                        .append("ur.fuserid as userid,")
                        .append("ur.forgid as dimid, ")
                        .append("ur.fisincludesuborg as includesubdim,")
                        .append("drse.fbizappid as appid,")
                        .append("drse.fentitynum as entity,")
                        .append("dre.fpermitemid as datarulepermitem,")
                        .append("'' as propkey, ");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ")
                        .append("rl.fname as permtype1, ")
                        .append("'' as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_perm_userrole ur ")
                        .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                        .append("join t_perm_role r on (ur.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ur.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                // App and entity filters point at the set entry (drse) and the permission filter
                // at the rule entry (dre), because that is where this model stores those values.
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                params = new Object[]{localeName, localeName, selectDimType};
                userRoleDataRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            sql.setLength(0);
            // User group role rules, new model: group membership is joined to the group's role and
            // then to that role's rows in t_perm_roledatarule.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ugs.fuserid as userid,")
                        .append("ugr.fdimid as dimid, ")
                        .append("ugr.fincludesub as includesubdim,")
                        .append("rdr.fappid as appid,")
                        .append("rdr.fentitynum as entity,")
                        .append("rdr.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule, ")
                        .append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ")
                        .append("ugl.fname as permtype1, ")
                        .append("rl.fname as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                        .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (ugr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Four placeholders in SQL order: ugl, rl and drl locales, then the dimension
                // type.
                params = new Object[]{localeName, localeName, localeName, selectDimType};
                usrGrpRoleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // User group role rules through rule sets; same chain as the user role version,
                // with group membership in front and the group name in permtype1.
                sql.append("select ")
                        .append("ugs.fuserid as userid,")
                        .append("ugr.fdimid as dimid, ")
                        .append("ugr.fincludesub as includesubdim,")
                        .append("drse.fbizappid as appid,")
                        .append("drse.fentitynum as entity,")
                        .append("dre.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ")
                        .append("ugl.fname as permtype1, ")
                        .append("rl.fname as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                        .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                params = new Object[]{localeName, localeName, localeName, selectDimType};
                usrGrpRoleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            sql.setLength(0);
            // Business role rules, new model: rules are joined through the contained role
            // brcr.froleid, not through the business role id itself.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ubr.fuserid as userid,")
                        .append("bro.forgid as dimid, ")
                        .append("bro.fisincludesuborg as includesubdim,")
                        .append("rdr.fappid as appid,")
                        .append("rdr.fentitynum as entity,")
                        .append("rdr.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ")
                        .append("bl.fname as permtype1, ")
                        .append("rl.fname as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_perm_userbizrole ubr ")
                        .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (brcr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                params = new Object[]{localeName, localeName, localeName, selectDimType};
                userBizroleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // Business role rules through rule sets of the contained role; bl and rl names go
                // to permtype1 and permtype2 for procText.
                sql.append("select ")
                        .append("ubr.fuserid as userid,")
                        .append("bro.forgid as dimid, ")
                        .append("bro.fisincludesuborg as includesubdim,")
                        .append("drse.fbizappid as appid,")
                        .append("drse.fentitynum as entity,")
                        .append("dre.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule, ")
                        .append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ")
                        .append("bl.fname as permtype1, ")
                        .append("rl.fname as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_perm_userbizrole ubr ")
                        .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                params = new Object[]{localeName, localeName, localeName, selectDimType};
                userBizroleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }
            sql.setLength(0);
            // User group business role rules, new model: five placeholders are needed, four
            // locales and the dimension type.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ugs.fuserid as userid,")
                        .append("bro.forgid as dimid, ")
                        .append("bro.fisincludesuborg as includesubdim,")
                        .append("rdr.fappid as appid,")
                        .append("rdr.fentitynum as entity,")
                        .append("rdr.fpermitemid as datarulepermitem,")
                        .append("'' as propkey, ");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ")
                        .append("ugl.fname as permtype1, ")
                        .append("bl.fname as permtype2, ")
                        .append("rl.fname as permtype3 ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                        .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (brcr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                params = new Object[]{localeName, localeName, localeName, localeName, selectDimType};
                usrGrpBizroleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // In this variant the group's localized name is joined directly on
                // ugs.fusergroupid without the t_sec_usergroup table, and the business role name
                // on ugb.fbizroleid without t_perm_bizrole.
                sql.append("select ")
                        .append("ugs.fuserid as userid,")
                        .append("bro.forgid as dimid, ")
                        .append("bro.fisincludesuborg as includesubdim,")
                        .append("drse.fbizappid as appid,")
                        .append("drse.fentitynum as entity,")
                        .append("dre.fpermitemid as datarulepermitem,")
                        .append("'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,")
                        .append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ")
                        .append("ugl.fname as permtype1, ")
                        .append("bl.fname as permtype2, ")
                        .append("rl.fname as permtype3 ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                        .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                // Four locale placeholders (ugl, rl, bl, drl) and then the dimension type,
                // matching the order in which they appear in the SQL.
                params = new Object[]{localeName, localeName, localeName, localeName, selectDimType};
                usrGrpBizroleDataRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            // Field (prop) rule queries run only when one of the two ids tested for
            // containNewOrEditPermOrNull is in the filter, or the filter is ('').
            if (containNewOrEditPermOrNull) {
                sql.setLength(0);
                // Direct field rules. propkey joins the entity number and the field key with a
                // comma, so entity number E and key K give "E,K". The permission item column is a
                // fixed literal.
                sql.append("select ")
                        .append("udp.fuserid as userid,")
                        .append("udp.fdimid as dimid, ")
                        .append("udp.fisincludesub as includesubdim,")
                        .append("udp.fappid as appid,")
                        .append("udp.fentitynum as entity,")
                        .append("'39S84S7P7DKO' as datarulepermitem,")
                        .append("udp.fpropentnum || ',' || udp.fpropkey as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule, ")
                        .append("'").append(PERMTYPE_DIRECTFUNC).append("'").append(" as permtype, ")
                        .append("'' as permtype1, ")
                        .append("'' as permtype2, ")
                        .append("'' as permtype3 ")
                        .append("from t_perm_userdatarule_prop udp ")
                        .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where udp.fdimtype = ? ");
                // Field rule queries apply the user, dimension, entity and app filters but not
                // permFilter; the item id is constant in their rows.
                PermQueryReportUtil.appendFilters(sql, userFilter, "udp", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "udp", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "udp", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "udp", "fappid");
                params = new Object[]{localeName, selectDimType};
                userDirectPropRuleInput = new DbInput(algoKey,
                        DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

                sql.setLength(0);
                // Role field rules, new model, read from t_perm_roledatarule_prop joined on the
                // user's role.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ur.fuserid as userid,")
                            .append("ur.forgid as dimid, ")
                            .append("ur.fisincludesuborg as includesubdim,")
                            .append("rdrp.fappid as appid,")
                            .append("rdrp.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ")
                            .append("rl.fname as permtype1, ")
                            .append("'' as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_perm_userrole ur ")
                            .append("join t_perm_roledatarule_prop rdrp on (ur.froleid = rdrp.froleid) ")
                            .append("join t_perm_role r on (ur.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ur.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    params = new Object[]{localeName, localeName, selectDimType};
                    userRolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Role field rules through rule sets: the set entry links to
                    // t_perm_datarule_prop, which supplies the entity and field key for propkey
                    // and the rule id.
                    sql.append("select ")
                            .append("ur.fuserid as userid,")
                            .append("ur.forgid as dimid, ")
                            .append("ur.fisincludesuborg as includesubdim,")
                            .append("drse.fbizappid as appid,")
                            .append("drse.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_ROLE).append("'").append(" as permtype, ")
                            .append("rl.fname as permtype1, ")
                            .append("'' as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_perm_userrole ur ")
                            .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                            .append("join t_perm_role r on (ur.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ur.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    params = new Object[]{localeName, localeName, selectDimType};
                    userRolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }

                sql.setLength(0);
                // Business role field rules, new model: the contained role id links to
                // t_perm_roledatarule_prop; the business role name is joined on ubr.fbizroleid
                // directly.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ubr.fuserid as userid,")
                            .append("bro.forgid as dimid, ")
                            .append("bro.fisincludesuborg as includesubdim,")
                            .append("rdrp.fappid as appid,")
                            .append("rdrp.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ")
                            .append("bl.fname as permtype1, ")
                            .append("rl.fname as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_perm_userbizrole ubr ")
                            .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (brcr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    // Four placeholders in SQL order: rl, bl and drl locales, then the dimension
                    // type.
                    params = new Object[]{localeName, localeName, localeName, selectDimType};
                    userBizrolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Business role field rules through rule sets of the contained role, with the
                    // detail and enabled checks on the rule.
                    sql.append("select ")
                            .append("ubr.fuserid as userid,")
                            .append("bro.forgid as dimid, ")
                            .append("bro.fisincludesuborg as includesubdim,")
                            .append("drse.fbizappid as appid,")
                            .append("drse.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_BIZROLE).append("'").append(" as permtype, ")
                            .append("bl.fname as permtype1, ")
                            .append("rl.fname as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_perm_userbizrole ubr ")
                            .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    params = new Object[]{localeName, localeName, localeName, selectDimType};
                    userBizrolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }

                sql.setLength(0);
                // User group role field rules, new model; the group name is joined directly on the
                // member's group id.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ugs.fuserid as userid,")
                            .append("ugr.fdimid as dimid, ")
                            .append("ugr.fincludesub as includesubdim,")
                            .append("rdrp.fappid as appid,")
                            .append("rdrp.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ")
                            .append("ugl.fname as permtype1, ")
                            .append("rl.fname as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                            .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (ugr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    params = new Object[]{localeName, localeName, localeName, selectDimType};
                    usrGrpRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(),
                            sql.toString(), params, rowMeta);
                } else {
                    // User group role field rules through rule sets; rl is joined on ugr.froleid,
                    // which the earlier join makes equal to r.fid.
                    sql.append("select ")
                            .append("ugs.fuserid as userid,")
                            .append("ugr.fdimid as dimid, ")
                            .append("ugr.fincludesub as includesubdim,")
                            .append("drse.fbizappid as appid,")
                            .append("drse.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ")
                            .append("ugl.fname as permtype1, ")
                            .append("rl.fname as permtype2, ")
                            .append("'' as permtype3 ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                            .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    params = new Object[]{localeName, localeName, localeName, selectDimType};
                    usrGrpRolePropRuleInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(),
                            sql.toString(), params, rowMeta);
                }

                sql.setLength(0);
                // User group business role field rules, new model: group, business role, contained
                // role and then role field rules, with three names for procText.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ugs.fuserid as userid,")
                            .append("bro.forgid as dimid, ")
                            .append("bro.fisincludesuborg as includesubdim,")
                            .append("rdrp.fappid as appid,")
                            .append("rdrp.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ")
                            .append("ugl.fname as permtype1, ")
                            .append("bl.fname as permtype2, ")
                            .append("rl.fname as permtype3 ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                            .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (brcr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    params = new Object[]{localeName, localeName, localeName, localeName, selectDimType};
                    usrGrpBizrolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Rule-set variant of the same path; the five parameters follow the four
                    // locale joins and the fdimtype condition.
                    sql.append("select ")
                            .append("ugs.fuserid as userid,")
                            .append("bro.forgid as dimid, ")
                            .append("bro.fisincludesuborg as includesubdim,")
                            .append("drse.fbizappid as appid,")
                            .append("drse.fentitynum as entity,")
                            .append("'39S84S7P7DKO' as datarulepermitem,")
                            .append("drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,")
                            .append("'").append(PERMTYPE_USRGRP_BIZROLE).append("'").append(" as permtype, ")
                            .append("ugl.fname as permtype1, ")
                            .append("bl.fname as permtype2, ")
                            .append("rl.fname as permtype3 ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                            .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    params = new Object[]{localeName, localeName, localeName, localeName, selectDimType};
                    usrGrpBizrolePropRuleInput = new DbInput(algoKey,
                            DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }
            }
        }

        // Merges the branch inputs into one DataSet. The arrays here name only inputs that the
        // matching branch above assigned, so no null input is passed on these paths.
        if (enableOldDataRule && containViewPermOrNull) {
            allDataDS = algo.createDataSet(new Input[]{
                    userDirectDataPermInput,
                    userRoleDataPermInput,
                    userBizroleDataPermInput,
                    usrGrpBizroleDataPermInput,
                    usrGrpRoleDataPermInput
            });
        } else if (!enableOldDataRule) {
            // With field rules requested, all ten inputs of the new family are merged; otherwise
            // only the five rule inputs are used.
            if (containNewOrEditPermOrNull) {
                allDataDS = algo.createDataSet(new Input[]{
                        userDirectDataRuleInput,
                        userDirectPropRuleInput,
                        userRoleDataRuleInput,
                        userBizroleDataRuleInput,
                        userRolePropRuleInput,
                        userBizrolePropRuleInput,
                        usrGrpBizroleDataRuleInput,
                        usrGrpBizrolePropRuleInput,
                        usrGrpRoleDataRuleInput,
                        usrGrpRolePropRuleInput
                });
            } else {
                allDataDS = algo.createDataSet(new Input[]{
                        userDirectDataRuleInput,
                        userRoleDataRuleInput,
                        userBizroleDataRuleInput,
                        usrGrpBizroleDataRuleInput,
                        usrGrpRoleDataRuleInput
                });
            }
        }

        // allDataDS stays null when the old model is on but neither the view-item id nor ('') is
        // in the filter. In that case, or when the merge has no rows, a query whose condition 1!=1
        // matches nothing returns an empty DataSet instead of null.
        if (allDataDS == null || allDataDS.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Lookup that supplies app and cloud for each appid, built from the same app and cloud
        // filters used in the SQL.
        DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        // Both datasets are closed before the empty return, because the rows merged above are not
        // used past this point.
        if (cloudAppEntityRelationDS.isEmpty()) {
            allDataDS.close();
            cloudAppEntityRelationDS.close();
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }
        // Dimension lookup keyed by dimid, built from the same dimension type and selection used
        // in the SQL filters.
        DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
        // procText runs before the joins because it reads permtype1 to permtype3, which the select
        // lists of the joins below drop.
        allDataDS = procText(allDataDS);
        // Replaces dimid with dimtypenum and dimtypename from the dimension lookup; only these
        // listed columns survive into the next step.
        allDataDS = allDataDS.join(dimInfoDS).on("dimid", "dimid")
                .select(new String[]{"includesubdim", "permtype", "datarulepermitem", "propkey", "userid", "dimtypenum", "dimtypename", "entity", "appid", "datarulename", "datarule"})
                .finish();
        dimInfoDS.close();
        // Replaces appid with the app and cloud columns from the relation lookup, keeping the rest
        // of the columns from the previous join.
        allDataDS = allDataDS.join(cloudAppEntityRelationDS).on("appid", "appid")
                .select(new String[]{"includesubdim", "permtype", "datarulepermitem", "propkey", "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "datarulename", "datarule"})
                .finish();
        cloudAppEntityRelationDS.close();
        // The dimension type name is wrapped in single quotes, so it is added as a constant string
        // expression. For example, a name N becomes the expression 'N', and every row gets N in
        // the dimtype column.
        allDataDS = allDataDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
        // Final sort and filtering follow the report query parameters, with userid passed as the
        // column list; the returned DataSet is the report data.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, allDataDS, new String[]{"userid"});
    }

    /**
     * Writes a SQL CASE that prefers the localized name from drl and falls back to dr.fname when
     * drl.fname is null, empty or a single space. For example, a missing drl row yields the base
     * name. The caller's query must join drl and dr under these aliases.
     */
    private void appendDataRuleNameSelectStr(StringBuilder sb) {
        sb.append("case when drl.fname is null or drl.fname='' or drl.fname=' ' ")
                .append("then dr.fname ")
                .append("else drl.fname ")
                .append("end as datarulename, ");
    }

    /**
     * Copies each row of ds into a new DataSet with the same RowMeta, rewriting includesubdim to a
     * yes or no label and permtype to a readable grant path. permtype1 to permtype3 are copied
     * unchanged; ds is consumed and closed.
     */
    private DataSet procText(DataSet ds) {
        // A null input yields null, which query never passes here because the empty check runs
        // first.
        if (ds == null) {
            return null;
        }

        // A separate algo context is used here, independent of the algoKey passed in from query.
        Algo algo = Algo.create("UserDataRuleDataRpt.procText");
        RowMeta rowMeta = ds.getRowMeta();
        // The builder uses the input's RowMeta, so each appended array must have exactly 13 values
        // in the selectFields order.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // Labels are resolved once before the loop rather than once per row; they come from the
        // current request's language.
        String yesStr = yes();
        String noStr = no();

        String directFunc = directFunc();
        String role = role();
        String bizRole = bizRole();
        String containRole = containRole();
        String usrGrp = usrGrp();
        String assign = assign();

        while (ds.hasNext()) {
            Row row = ds.next();
            String includeSubDim = row.getString("includesubdim");
            // Only the exact string "1" counts as included; any other value, including null or
            // "0", gets the no label.
            if ("1".equals(includeSubDim)) {
                includeSubDim = yesStr;
            } else {
                includeSubDim = noStr;
            }

            String permType = row.getString("permtype");
            String permType1 = row.getString("permtype1");
            String permType2 = row.getString("permtype2");
            String permType3 = row.getString("permtype3");
            // Builds the grant path from the code and names. For code 3 with business role B and
            // role R, the text is bizRole(), then “B”, containRole(), then “R”. A code outside the
            // five constants is copied as it is.
            if (PERMTYPE_DIRECTFUNC.equals(permType)) {
                permType = directFunc;
            } else if (PERMTYPE_ROLE.equals(permType)) {
                // Role grant: role() followed by the quoted role name from permtype1; a null name
                // is appended as the text null by StringBuilder.
                String roleName = permType1;
                permType = new StringBuilder(role).append("“").append(roleName).append("”").toString();
            } else if (PERMTYPE_BIZROLE.equals(permType)) {
                String bizRoleName = permType1;
                String roleName = permType2;
                permType = new StringBuilder(bizRole).append("“").append(bizRoleName).append("”")
                        .append(containRole).append("“").append(roleName).append("”").toString();
            } else if (PERMTYPE_USERGRP_ROLE.equals(permType)) {
                // User group role: for group G and role R the text is usrGrp(), “G”, assign(),
                // role(), “R”.
                String userGroupName = permType1;
                String roleName = permType2;
                permType = usrGrp + "“" + userGroupName + "”" + assign + role + "“" + roleName + "”";
            } else if (PERMTYPE_USRGRP_BIZROLE.equals(permType)) {
                // User group business role: group, business role and role names are taken from
                // permtype1, permtype2 and permtype3 in that order, as the SQL for code 5 selects
                // them.
                String userGroupName = permType1;
                String bizRoleName = permType2;
                String roleName = permType3;
                permType = new StringBuilder(usrGrp).append("“").append(userGroupName).append("”")
                        .append(assign).append(bizRole).append("“").append(bizRoleName).append("”")
                        .append(containRole).append("“").append(roleName)
                        .append("”").toString();
            }

            // Values are appended positionally, so this order must follow selectFields; only
            // includesubdim and permtype differ from the input row.
            builder.append(new Object[]{
                    row.get("userid"),            // userid
                    row.get("dimid"),             // dimid
                    includeSubDim,                // includesubdim
                    row.get("appid"),             // appid
                    row.get("entity"),            // entity
                    row.get("datarulepermitem"),  // datarulepermitem
                    row.get("propkey"),           // propkey
                    row.get("datarulename"),      // datarulename
                    row.get("datarule"),          // datarule
                    permType,                     // permtype
                    permType1,                    // permtype1
                    permType2,                    // permtype2
                    permType3,                    // permtype3
            });
        }
        // ds has been read to its end by the loop, so it is closed here and the newly built
        // DataSet takes its place in the caller.
        ds.close();
        return builder.build();
    }

}
