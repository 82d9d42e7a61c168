/*
 * Builds the user permission overview report as one Algo DataSet, listing each way a user holds
 * permission within the chosen dimension type and the filtered dimensions and users. query does
 * all the work: it runs SQL for common-role grants held directly or through a user group,
 * business-role grants held directly or through a user group, direct function, field and data-rule
 * grants, direct function disables, full-function users and admin-group grants, and brings every
 * source into one column layout. The private helpers processText, procTextForFpCountAndDrCount and
 * procTextForSomeDs each read an input DataSet to the end, turn codes and counts into localized
 * display text, close the input and return a newly built set. Row totals are checked against
 * MAX_ROWS_4SORT on the role sets before they are joined, and again on a single-thread pool while
 * the direct-grant SQL runs, before the final sort.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户权限总览
 *
 */
public class UserPermOverviewListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Receives the exception, with a warning, whenever query or idSetToStr fails; the exception is
     * then rethrown unchanged.
     */
    private static final Log logger = LogFactory.getLog(UserPermOverviewListDataRpt.class);
    // 通过用户—通用角色 方式查询的标识
    private static final String QUERYFROM_USERROLEINPUT = "1";
    // 通过用户组—通用角色 方式查询的标识
    private static final String QUERYFROM_USRGRPROLEINPUT = "2";
    // 通过用户—业务角色—通用角色 方式查询的标识
    private static final String QUERYFROM_USERBIZROLECOMROLEINPUT = "3";
    // 通过用户组—业务角色—通用角色 方式查询的标识
    private static final String QUERYFROM_USRGRPBIZROLECOMROLEINPUT = "4";
    /**
     * Serves as the Algo name and as the prefix of each DbInput name, so an input is named this
     * class name plus a suffix such as _userRoleInput.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * 1,000,000 rows, the most the final sort is allowed to handle.
     */
    private static final int MAX_ROWS_4SORT = 1000000;
    /**
     * Each text helper calls ResManager when invoked, so the string follows the current request
     * language; role, bizRole, usrGrp and adminGroup append "——" so that a quoted name can follow
     * directly.
     */
    private String directDisFunc() {
        return ResManager.loadKDString("直接禁权", "UserPermOverviewListDataRpt_0", "bos-permission-formplugin", new Object[0]);
    }
    private String yes() {
        return ResManager.loadKDString("是", "UserPermOverviewListDataRpt_1", "bos-permission-formplugin", new Object[0]);
    }
    private String no() {
        return ResManager.loadKDString("否", "UserPermOverviewListDataRpt_2", "bos-permission-formplugin", new Object[0]);
    }
    private String directFunc() {
        return ResManager.loadKDString("直接授权", "UserPermOverviewListDataRpt_3", "bos-permission-formplugin", new Object[0]);
    }

    private String role() {
        return ResManager.loadKDString("通用角色", "UserPermOverviewListDataRpt_4", "bos-permission-formplugin", new Object[0]) + "——";
    }
    private String bizRole() {
        return ResManager.loadKDString("业务角色", "UserPermOverviewListDataRpt_5", "bos-permission-formplugin", new Object[0]) + "——";
    }
    private String usrGrp() {
        return ResManager.loadKDString("用户组", "UserPermOverviewListDataRpt_6", "bos-permission-formplugin", new Object[0]) + "——";
    }
    private String assign() {
        return ResManager.loadKDString("分配的", "UserPermOverviewListDataRpt_7", "bos-permission-formplugin", new Object[0]);
    }
    private String superUser() {
        return ResManager.loadKDString("全功能用户", "UserPermOverviewListDataRpt_8", "bos-permission-formplugin", new Object[0]);
    }
    private String adminGroup() {
        return ResManager.loadKDString("管理员分组授权", "UserPermOverviewListDataRpt_9", "bos-permission-formplugin", new Object[0]) + "——";
    }
    private String view() {
        return ResManager.loadKDString("查看", "UserPermOverviewListDataRpt_10", "bos-permission-formplugin", new Object[0]);
    }
    /**
     * Static and fixed at one thread, so it is shared by every instance; row-count tasks from
     * reports that run at the same time wait in line behind each other.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserPermOverviewListDataRpt", 1);

    /**
     * Returns the sorted and filtered overview with columns userid, dimtypenum, dimtypename,
     * includesubdim, permtype, funcperm, id4hyperlink, fieldperm, datarule, starttime, endtime and
     * dimtype, or throws AlgoExceedAllowMaxRows4SortException when a role set grows past
     * MAX_ROWS_4SORT.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable{
        try {
            FilterInfo filterInfo = reportQueryParam.getFilter();
            String selectDimType = filterInfo.getString("selectdimtype");
            // 检索过滤参数filter
            String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
            String lowerCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[1];
            DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgfilter");
            Long dim = filterInfo.getLong("dimfilter");
            DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("userfilter");
            // The org and user collections become filter strings that appendFilters adds to each
            // query's where clause.
            String orgFilter = PermQueryReportUtil.idListToStr(orgs);
            String userFilter = PermQueryReportUtil.idListToStr(users);
            // Bound to every flocaleid placeholder so that joined names come from the language of
            // the current request.
            String localeName = RequestContext.get().getLang().name();// zh_CN
            //处理字符串sql相关资源
            StringBuilder sql = new StringBuilder();
            // The same Algo creates the merged role sets and, later, the builder for the
            // direct-grant rows.
            Algo algo = Algo.create(algoKey);
            //DbInput相关
            List<Field> permFields = new ArrayList<>(10);
            permFields.add (new Field("userid", DataType.LongType));
            permFields.add (new Field("dimid", DataType.LongType));
            permFields.add (new Field("includesubdim", DataType.StringType));
            permFields.add (new Field("permtype", DataType.StringType));
            permFields.add (new Field("funcperm", DataType.StringType));
            permFields.add (new Field("id4hyperlink", DataType.StringType));//生成角色超链使用的id
            // roleid, starttime, endtime and queryfrom are kept in variables so that these same
            // instances can later be removed from permFields when the layout is rebuilt for the
            // direct-grant rows.
            Field roleIdField = new Field("roleid", DataType.StringType);
            permFields.add (roleIdField);
            Field startTimeField = new Field("starttime", DataType.DateType);
            permFields.add (startTimeField);
            Field endTimeField = new Field("endtime", DataType.DateType);
            permFields.add(endTimeField);
            Field queryfromField = new Field("queryfrom",DataType.StringType);
            permFields.add (queryfromField);
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            // 通过用户——通用角色方式检索出来的信息
            sql.append("select ")
                    .append("ur.fuserid as userid,ur.forgid as dimid, ur.fisincludesuborg as includesubdim,")
                    .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                    .append(" then r.fname ")
                    .append(" else rl.fname end  as permtype, ")
                    .append("rl.fname as funcperm, concat('role_', ur.froleid) as id4hyperlink, ur.froleid as roleid, ")
                    .append("ur.fstarttime as starttime,ur.fendtime as endtime, ")
                    .append("'").append(QUERYFROM_USERROLEINPUT).append("' as queryfrom ")
                    .append("from t_perm_userrole ur ")
                    .append("join t_perm_role r on (ur.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
                    .append("where ur.fdimtype = ? and r.fenable = '1' ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ") // 角色不在默认角色分组
            ;
            // params follows the placeholders in the fixed SQL text in order: the locale for
            // rl.flocaleid, then the dimension type for ur.fdimtype.
            PermQueryReportUtil.appendFilters(sql,  userFilter, "ur",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,  orgFilter, dim, "ur",  "forgid");
            Object[] params = new Object[]{localeName, selectDimType};
            // All four role inputs share rowMeta, which lets createDataSet merge them in pairs.
            DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);
            // Clearing the builder lets the next query reuse it.
            sql.setLength(0);
            // 通过用户组——通用角色方式检索出来的信息
            sql.append("select ")
                    .append("ugs.fuserid as userid,ugr.fdimid as dimid, ugr.fincludesub as includesubdim, ")
                    .append("ugl.fname as permtype, ")
                    .append("rl.fname as funcperm,")
                    .append("concat('role_',ugr.froleid) as id4hyperlink, ugr.froleid as roleid, ")
                    .append("ugr.fstarttime as starttime,ugr.fendtime as endtime, ")
                    .append("'").append(QUERYFROM_USRGRPROLEINPUT).append("' as queryfrom ")
                    .append("from t_perm_usrgrprole ugr ")
                    .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
                    .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                    // 角色表和角色多语言表结合查询
                    .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid = ?) ")
                    .append("where ugr.fdimtype = ?  and r.fenable = '1' ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ") // 角色不在默认角色分组
            ;
            // The user filter is applied to the group members in ugs, so a user appears once for
            // each group membership that carries a role.
            PermQueryReportUtil.appendFilters(sql,  userFilter, "ugs",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,  orgFilter, dim, "ugr",  "fdimid");
            // Two locale values, the first for the user-group name and the second for the role
            // name, then the dimension type.
            params = new Object[]{localeName, localeName, selectDimType};
            DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);
            sql.setLength(0);
            //通过用户——业务角色——通用角色 方式检索的信息
            sql.append("select ")
                    .append("ub.fuserid as userid,bo.forgid as dimid, bo.fisincludesuborg as includesubdim,")
                    .append("bl.fname as permtype, ")
                    .append("bl.fname as funcperm,concat('bizrole_', bl.fid) as id4hyperlink, bc.froleid as roleid, ")
                    .append("ub.fstarttime as starttime,ub.fendtime as endtime, ")
                    .append("'").append(QUERYFROM_USERBIZROLECOMROLEINPUT).append("' as queryfrom ")
                    .append("from t_perm_userbizrole ub ")
                    .append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                    .append("join t_perm_role r on r.fid = bc.froleid ")
                    .append("where bo.fdimtype = ? ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ") // 角色不在默认角色分组
            ;
            // Here permtype and funcperm both hold the business-role name and id4hyperlink is
            // 'bizrole_' plus its id; a business role yields one row per linked common role, and
            // the groupBy below merges these rows again.
            PermQueryReportUtil.appendFilters(sql,  userFilter, "ub",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,  orgFilter, dim, "bo",  "forgid");
            params = new Object[]{localeName, selectDimType};
            DbInput userBizRoleComRoleInput = new DbInput(algoKey + "_userBizRoleComRoleInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);
            sql.setLength(0);
            //通过用户组——业务角色——角色 方式检索的信息
            sql.append("select ")
                    .append("ugs.fuserid as userid,bo.forgid as dimid, bo.fisincludesuborg as includesubdim,")
                    .append("ugl.fname as permtype, ")
                    .append(" bl.fname as funcperm, ")
                    .append("concat('bizrole_', bl.fid) as id4hyperlink, bc.froleid as roleid,")
                    .append("null as starttime, null as endtime, ")
                    .append("'").append(QUERYFROM_USRGRPBIZROLECOMROLEINPUT).append("' as queryfrom ")
                    .append("from t_perm_usrgrpbizrole ugb ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                    .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                    .append("join t_perm_role r on r.fid = bc.froleid ")
                    .append("where bo.fdimtype = ? ")
                    .append("and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ")
            ;
            PermQueryReportUtil.appendFilters(sql,  userFilter, "ugs",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,  orgFilter, dim, "bo",  "forgid");
            // The locale values are for the group name and the business-role name; unlike the
            // other three role sources, this one selects null start and end times.
            params = new Object[]{localeName,localeName, selectDimType};
            DbInput usrGrpBizRoleComRoleInput = new DbInput(algoKey + "_usrGrpBizRoleComRoleInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);
            // Merges the user-role and user-group-role rows; processText reads the merged set to
            // the end and closes it, which is why the variable is reassigned to the returned set.
            DataSet userRoleRelateDs = algo.createDataSet(new Input[]{userRoleInput, usrGrpRoleInput});
            userRoleRelateDs = processText(userRoleRelateDs);
            // Collects each distinct roleid from both merged sets for the IN list of the count
            // query; every row adds an entry, so the set is empty only if both sets are empty.
            Set<String> roleIds = new HashSet<>(10);
            //校验行数是否超过排序允许的上限
            int count = 0;
            if(!userRoleRelateDs.isEmpty()) {
                // Iterating reads a DataSet to its end, so counting runs on a copy that
                // try-with-resources closes, leaving userRoleRelateDs for the join below.
                try(DataSet userRoleRelateDsCopy = userRoleRelateDs.copy()) {
                    for (Row row : userRoleRelateDsCopy) {
                        roleIds.add(row.getString("roleid"));
                        count++;
                    }
                }
                if (count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }
            }
            DataSet userBizRoleRoleRelateDs = algo.createDataSet(new Input[]{userBizRoleComRoleInput, usrGrpBizRoleComRoleInput});
            userBizRoleRoleRelateDs = processText(userBizRoleRoleRelateDs);
            if(!userBizRoleRoleRelateDs.isEmpty()) {
                try (DataSet userBizRoleRoleRelateDsCopy = userBizRoleRoleRelateDs.copy()) {
                    for (Row row : userBizRoleRoleRelateDsCopy) {
                        roleIds.add(row.getString("roleid"));
                        count++;
                    }
                }
                if(count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }
            }
            //处理角色——筛选出这些角色的字段权限和数据规则数量
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            DataSet roleFieldPermAndDataRule = null;
            // Because roleIds is empty only when both related sets are empty, the null left here
            // is never reached by the joins below, which check the same emptiness.
            if(!roleIds.isEmpty()){
                sql.setLength(0);
                // The new model links data rules to a role directly and by property; the older
                // model reaches rules through data-rule sets and their entries and counts only
                // rules with fisdetail '1'. In both, only enabled field schemes and enabled rules
                // count.
                if (hasEnableRoleDataRuleNewModel) {
                    // 执行结果为每个角色对应的字段权限数量和数据规则数量
                    sql.append("select roleid,sum(fieldpermcount) as fieldpermcount,sum(datarulecount) as datarulecount ")
                            .append("from (select ")
                            .append("r.fid as roleid,")
                            .append("case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount,")
                            .append("case when dr.fid is null then 0 else 1 end as datarulecount ")
                            .append("from t_perm_role r ")
                            .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                            .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1') ")
                            .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                            .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                            .append("left join t_perm_roledatarule rdr on rdr.froleid = r.fid ")
                            .append("left join t_perm_roledatarule_prop rdrp on rdrp.froleid = r.fid ")
                            .append("left join t_perm_datarule dr on ((rdr.fdataruleid = dr.fid or rdrp.fdataruleid = dr.fid) and dr.fenable = '1') ")
                            .append("where r.fid in ").append(idSetToStr(roleIds))
                            .append(" ) as T group by T.roleid");
                } else {
                    sql.append("select roleid,sum(fieldpermcount) as fieldpermcount,sum(datarulecount) as datarulecount ")
                            .append("from (select ")
                            .append("r.fid as roleid,")
                            .append("case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount,")
                            .append("case when dr.fid is null then 0 else 1 end as datarulecount ")
                            .append("from t_perm_role r ")
                            .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                            .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1') ")
                            .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                            .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                            .append("left join t_perm_roledatarules rdr on rdr.froleid = r.fid ")
                            .append("left join t_perm_datarules_entry drse on (rdr.fdatarulesid = drse.fid) ")
                            .append("left join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                            .append("left join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                            .append("left join t_perm_datarule dr on ((drp.fdataruleid = dr.fid or dre.fdataruleid = dr.fid) and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("where r.fid in ").append(idSetToStr(roleIds))
                        .append(" ) as T group by T.roleid");
                }
                // No parameters are bound, since the role ids are already written into the SQL
                // text by idSetToStr.
                roleFieldPermAndDataRule = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
            }
            //处理角色——筛选出这些角色的字段权限数量和数据规则数量 结束处理
            DataSet userRolePermDs = null;
            if(!userRoleRelateDs.isEmpty()) {
                // The first join works on a copy, and the original count set is kept for the
                // business-role join below.
                DataSet roleFieldPermAndDataRuleCopy = roleFieldPermAndDataRule.copy();
                // The left join keeps role rows that have no count row; the select drops roleid
                // and queryfrom.
                userRolePermDs = userRoleRelateDs.leftJoin(roleFieldPermAndDataRuleCopy)
                        .on("roleid", "roleid")
                        .select(new String[]{"userid", "dimid", "includesubdim", "permtype", "funcperm", "id4hyperlink", "starttime", "endtime","fieldpermcount","datarulecount"})
                        .finish();
                userRolePermDs = procTextForFpCountAndDrCount(userRolePermDs);
            }
            DataSet userBizRolePermDs = null;
            if(!userBizRoleRoleRelateDs.isEmpty()) {
                userBizRolePermDs = userBizRoleRoleRelateDs.leftJoin(roleFieldPermAndDataRule)
                        .on("roleid", "roleid")
                        .select(new String[]{"userid","dimid","includesubdim","permtype","funcperm","id4hyperlink","fieldpermcount","datarulecount","starttime","endtime"})
                        .finish();
                // Merges the one-row-per-linked-role rows of each business-role grant and adds up
                // the counts: a business role linked to two roles with field counts 0 and 2
                // becomes one row with 2, which later shows as view.
                userBizRolePermDs = userBizRolePermDs.groupBy(new String[]{"userid","dimid","includesubdim","id4hyperlink","permtype","funcperm","starttime","endtime"})
                        .sum("fieldpermcount")
                        .sum("datarulecount")
                        .finish();
                // Turns the summed counts into view text or an empty string, which also moves the
                // two count columns after starttime and endtime.
                userBizRolePermDs = procTextForFpCountAndDrCount(userBizRolePermDs);
            }
            // Combines whichever role results exist: both are unioned, only business-role rows
            // replace the null, and only role rows are kept as they are.
            if(userRolePermDs != null && userBizRolePermDs != null){
                userRolePermDs = userRolePermDs.union(userBizRolePermDs);
            } else if(userRolePermDs == null){
                userRolePermDs = userBizRolePermDs;
            }
            // Puts fieldpermcount and datarulecount before starttime and endtime, matching the
            // column order the direct-grant result has when the two are unioned near the end.
            if(userRolePermDs != null){
                userRolePermDs = userRolePermDs
                        .select(new String[]{"userid","dimid","includesubdim","permtype","funcperm","id4hyperlink","fieldpermcount","datarulecount","starttime","endtime"});
            }

            //异步统计行数，超过排序允许的上限时报错
            Future<Boolean> future = null;
            // The merged role result is counted on a copy in the background while the direct-grant
            // SQL below runs.
            if(userRolePermDs != null) {
                DataSet userRolePermDsCopy = userRolePermDs.copy();
                // The task returns true as soon as row 1,000,001 is seen and false after a full
                // pass, and it closes the copy on both paths.
                future = pool.submit(() -> {
                    int dataCount = 0;
                    for (Row row : userRolePermDsCopy) {
                        dataCount++;
                        if (dataCount > MAX_ROWS_4SORT) {
                            userRolePermDsCopy.close();
                            return true;
                        }
                    }
                    userRolePermDsCopy.close();
                    return false;
                });
            }

            //处理直接功能权限方式授权的信息
            sql.setLength(0);
            // Direct function grants select '1' as placeholder text for permtype and funcperm; the
            // builder loop below replaces both with the direct-grant label.
            sql.append("select ")
                .append("up.fuserid as userid,up.forgid as dimid, up.fisincludesuborg as includesubdim,")
                .append("'1' as permtype, '1' as funcperm ")
                .append("from t_perm_userperm up ")
                .append("where up.fdimtype = ?  ")
            ;
            PermQueryReportUtil.appendFilters(sql,userFilter, "up",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType, orgFilter,dim, "up", "forgid");
            params = new Object[]{upperCaseDimType};
            DataSet userDirectFuncPermDs = DB.queryDataSet(algoKey + "_userDirectFuncPermDs", DBRoute.permission, sql.toString(),params);
            sql.setLength(0);
            //处理直接字段权限方式授权的信息
                sql.append("select ")
                .append("ufp.fuserid as userid2,ufp.forgid as dimid2, ufp.fisincludesuborg as includesubdim2,")
                .append("'1' as fieldperm ")
                .append("from t_perm_userfieldperm ufp ")
                .append("where ufp.fdimtype = ? ")
            ;
            // Field-grant columns are aliased userid2, dimid2 and includesubdim2 so they do not
            // clash with the function-grant columns when the full join matches on all three.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ufp",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,orgFilter,dim, "ufp", "forgid");
            // Unions the per-field grants with enabled field-scheme grants, so each user,
            // dimension and include-subdimension combination yields one fieldperm marker.
            sql.append(" union ")
                .append("select ")
                .append("ufs.fuserid as userid2,ufs.fdimid as dimid2, ufs.fincludesub as includesubdim2,")
                .append("'1' as fieldperm ")
                .append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on (ufs.ffieldpermschemeid = fs.fid and fs.fenable = '1')")
                .append("where ufs.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ufs",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,selectDimType,orgFilter,dim, "ufs", "fdimid");
            // The upper-case form is bound for t_perm_userfieldperm and the lower-case form for
            // t_perm_userfieldscheme, in placeholder order.
            params = new Object[]{upperCaseDimType, lowerCaseDimType};
            DataSet userDirectFieldPermDs = DB.queryDataSet(algoKey + "_userDirectFieldPermDs", DBRoute.permission, sql.toString(),params);
            sql.setLength(0);
            //处理直接数据规则方式授权的信息
            sql.append("select ")
               .append("ud.fuserid as userid2,ud.fdimid as dimid2, ud.fisincludesub as includesubdim2,")
               .append("'1' as datarule ")
               .append("from t_perm_userdatarule ud ")
               .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
               .append("where ud.fdimtype = ? ")
            ;
            PermQueryReportUtil.appendFilters(sql,userFilter, "ud",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,  selectDimType,  orgFilter,dim, "ud",  "fdimid");
            // Adds data rules granted by property to those granted directly, keeping only enabled
            // detail rules in both.
            sql.append(" union ")
               .append("select ")
               .append("udp.fuserid as userid2,udp.fdimid as dimid2, udp.fisincludesub as includesubdim2,")
               .append("'1' as datarule ")
               .append("from t_perm_userdatarule_prop udp ")
               .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
               .append("where udp.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql,  userFilter, "udp",  "fuserid");
            PermQueryReportUtil.appendFilters(sql,  selectDimType,  orgFilter,dim, "udp",  "fdimid");
            // selectDimType is bound for both halves of the data-rule union.
            params = new Object[]{selectDimType, selectDimType};
            DataSet userDirectDataRuleDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(),params);

            //异步任务执行完的判断
            if (future != null && future.get()) {
                // future.get waits for the background count; an exception thrown inside the task
                // reaches this catch wrapped in an ExecutionException.
                throw new AlgoExceedAllowMaxRows4SortException();
            }

            DataSet userDirectPermDs = null;
            // Direct grants are assembled only when at least one direct function grant row exists;
            // field and data-rule grants are then full-joined on user, dimension and
            // include-subdimension, and an empty side is replaced by a constant column so both
            // branches yield the same column names.
            if(!userDirectFuncPermDs.isEmpty()) {
                userDirectPermDs = userDirectFuncPermDs;
                if(!userDirectFieldPermDs.isEmpty()) {
                    // With a full join, a user who has only a field grant for a dimension gets a
                    // row with userid, dimid and includesubdim null and the values in userid2,
                    // dimid2 and includesubdim2; the builder loop below merges the two sides.
                    userDirectPermDs = userDirectPermDs.fullJoin(userDirectFieldPermDs)
                            .on("userid","userid2").on("dimid","dimid2").on("includesubdim","includesubdim2")
                            .select(new String[]{"userid","userid2","dimid","dimid2","includesubdim","includesubdim2","permtype","funcperm","fieldperm"})
                            .finish();
                }else{
                    userDirectPermDs = userDirectPermDs.addField("''","fieldperm");
                }
                if(!userDirectDataRuleDs.isEmpty()) {
                    userDirectPermDs = userDirectPermDs.fullJoin(userDirectDataRuleDs)
                            .on("userid","userid2").on("dimid","dimid2").on("includesubdim","includesubdim2")
                            .select(new String[]{"userid","userid2","dimid","dimid2","includesubdim","includesubdim2","permtype","funcperm","fieldperm","datarule"})
                            .finish();
                }else{
                    userDirectPermDs = userDirectPermDs.addField("''","datarule");
                }
            }
            // Rebuilds the layout as eight columns (userid, dimid, includesubdim, permtype,
            // funcperm, id4hyperlink, fieldperm, datarule) for the direct, disable, full-function
            // and admin-group rows.
            permFields.remove(roleIdField);
            permFields.remove(startTimeField);
            permFields.remove(endTimeField);
            permFields.remove(queryfromField);
            permFields.add (new Field("fieldperm", DataType.StringType));
            permFields.add (new Field("datarule", DataType.StringType));
            rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            if(userDirectPermDs != null) {
                DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                String directFuncStr = directFunc();
                String viewStr = view();
                for (Row row : userDirectPermDs) {
                    // Takes each key from the function-grant side and falls back to the field or
                    // data-rule side when a full-join row has no function-grant match.
                    Object userid = StringUtils.isNotEmpty(row.getString("userid")) ? row.getString("userid") : row.getString("userid2");
                    Object dimid = StringUtils.isNotEmpty(row.getString("dimid")) ? row.getString("dimid") : row.getString("dimid2");
                    String includedimStr =  StringUtils.isNotEmpty(row.getString("includesubdim")) ? row.getString("includesubdim") : row.getString("includesubdim2");
                    // Only "1" becomes the yes text; any other value becomes no.
                    includedimStr = includedimStr.equals("1")? yes() : no();
                    String permtypeStr = directFuncStr;
                    String funcpermStr = directFuncStr;
                    String id4hyperlinkStr = "''";
                    String fieldpermStr = row.getString("fieldperm");
                    String datapermStr = row.getString("datarule");
                    // Any non-empty marker means a field or data-rule grant exists and shows as
                    // view; a row with no match keeps the empty or null value read from the join.
                    if (StringUtils.isNotEmpty(fieldpermStr)) {
                        fieldpermStr = viewStr;
                    }
                    if (StringUtils.isNotEmpty(datapermStr)) {
                        datapermStr = viewStr;
                    }
                    dataSetBuilder.append(new Object[]{userid, dimid, includedimStr, permtypeStr, funcpermStr, id4hyperlinkStr, fieldpermStr, datapermStr});
                }
                userDirectPermDs = dataSetBuilder.build();
            }

            //处理直接禁权的用户
            sql.setLength(0);
            // distinct merges repeated disable records for the same user, dimension and
            // include-subdimension; permtype and funcperm '1' are replaced by the direct-disable
            // label in procTextForSomeDs.
            sql.append("select distinct ")
                    .append("dp.fuserid as userid, dp.forgid as dimid, dp.fisincludesuborg as includesubdim, ")
                    .append("'1' as permtype, '1' as funcperm, '' as id4hyperlink, '' as fieldperm,'' as datarule ")
                    .append("from t_perm_disfunperm dp ")
                    .append("where dp.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "dp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "dp", "forgid");
            params = new Object[]{selectDimType};
            DbInput userDisPermInput = new DbInput(algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);
            sql.setLength(0);

            // 处理全功能用户
            sql.append("select su.fuserid as userid, 0 as dimid, '' as includesubdim,")
                .append("'2' as permtype, '' as funcperm, '' as id4hyperlink, '' as fieldperm,'' as datarule ")
                .append("from t_perm_superuser su ")
                .append("join t_sec_user u on u.fid=su.fuserid ")
                .append("where 1=1 ")
            ;
            // Full-function users have no dimension, so dimid is 0 and includesubdim is empty;
            // permtype '2' selects the full-function label, and no parameters are bound since the
            // text has no placeholder.
            PermQueryReportUtil.appendFilters(sql,  userFilter, "su",  "fuserid");
            DbInput superUserInput = new DbInput(algoKey + "_superUserInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),null, rowMeta);
            printSql(sql);
            sql.setLength(0);
            // 处理通过管理员分组方式授权的用户
            sql.append("select ua.fuserid as userid, 0 as dimid, '' as includesubdim,")
                    .append(" case when al.fname is null or al.fname = '' or al.fname = ' ' ")
                    .append(" then a.fname ")
                    .append(" else al.fname end as permtype, ")
                    .append("'' as funcperm, '' as id4hyperlink, '' as fieldperm, '' as datarule ")
                    .append("from t_perm_useradmingroup ua ")
                    .append("join t_sec_user u on u.fid=ua.fuserid ")
                    .append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
                    .append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
                    .append("left join t_perm_admingroup_l al on (al.fid=a.fid and al.flocaleid = ?) ")
                    .append("where ac.fenable = '1' ")
            ;
            // Only the user filter applies here, because admin-group grants carry no dimension;
            // permtype holds the localized group name, falls back to the base name when that is
            // missing or blank, and comes only from enabled admin schemes.
            PermQueryReportUtil.appendFilters(sql,  userFilter, "ua", "fuserid");
            params = new Object[]{localeName};
            DbInput userAdminInput = new DbInput(algoKey + "_userAdminInput", DBRoute.permission.getRouteKey(),
                    sql.toString(),params, rowMeta);
            printSql(sql);

            // The three inputs share the eight-column rowMeta; procTextForSomeDs then maps their
            // codes to display text.
            DataSet result = algo.createDataSet(new Input[]{superUserInput, userAdminInput, userDisPermInput});
            result = procTextForSomeDs(result);
            if (userDirectPermDs != null) {
                result = result.union(userDirectPermDs);
            }
            // Adds null start and end times so the eight-column rows match the ten columns of the
            // role result before the union.
            result = result.addField("null", "starttime");
            result = result.addField("null", "endtime");

            if(userRolePermDs != null) {
                result = result.union(userRolePermDs);
            }

            // Rows for user ids 1, 2 and 3 are removed from every source at once.
            result = result.filter("userid not in (1,2,3)");
            // The left join on dimid adds dimtypenum and dimtypename and drops dimid; rows keep
            // null names when dimInfoDs has no matching dimid.
            DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
            result = result.leftJoin(dimInfoDs)
                    .on("dimid", "dimid")
                    .select(new String[]{"userid","dimtypenum", "dimtypename", "includesubdim", "permtype", "funcperm", "id4hyperlink", "fieldperm","datarule", "starttime", "endtime"})
                    .finish();
            // Adds the same dimension type name to every row as the dimtype column.
            result = result.addField("'" + PermCommonUtil.getDimTypeName(selectDimType)+"'","dimtype");
            // Sorts by userid and dimtypenum and applies the filters in the query parameters.
            return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, result, new String[]{"userid","dimtypenum"});
        } catch (Exception e) {
            // The failure is logged together with its exception and then rethrown unchanged to the
            // report framework.
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }
    
    private void printSql(StringBuilder sql) {
    }
    
    /**
     * Builds a SQL IN list of quoted ids: {"10","20"} gives ('10','20') in the set's iteration
     * order, the trailing comma being removed by deleteCharAt, while a null or empty set gives
     * ('').
     */
    public static String idSetToStr(Set<String> set) {
        try {
            if (set == null || set.isEmpty()){
                return "('')";
            }
            StringBuilder sb = new StringBuilder("(");
            for(String id : set){
                sb.append('\'').append(id).append('\'').append(',');
            }
            sb.deleteCharAt(sb.length()-1).append(')');
            return sb.toString();
        } catch (Exception e) {
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }
    
    /**
     * Takes a ten-column role set in the query field order and returns a new set with
     * includesubdim and permtype rewritten for display; the input is read to its end and closed,
     * so only the returned set can be used afterwards. Null input gives null.
     */
    private DataSet processText(DataSet ds){
        if(ds==null){
            return null;
        }
        Algo algo =  Algo.create("UserPermOverviewListDataRpt.processText");
        RowMeta rowMeta = ds.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        while(ds.hasNext()){
            Row row = ds.next();
            // 处理includesubdim字段
            String includesubdimStr = row.getString("includesubdim");
            // Anything other than "1", null included, becomes the no text.
            if ("1".equals(includesubdimStr)) {
                includesubdimStr =  yes();
            } else {
                includesubdimStr =  no();
            }

            // 处理 permtype 字段
            String queryFromFlag = row.getString("queryfrom");
            String permTypeStr = row.getString("permtype");
            String funcpermStr = row.getString("funcperm");
            // queryfrom chooses the label: sources 1 and 3 wrap the role or business-role name in
            // quotes after its label, while sources 2 and 4 build, for a group G with role R, the
            // user-group label, “G”, the assigned text, the role label, and “R”.
            if (QUERYFROM_USERROLEINPUT.equals(queryFromFlag)) {
                permTypeStr = new StringBuilder(role()).append("“").append(permTypeStr).append("”").toString();
            } else if (QUERYFROM_USRGRPROLEINPUT.equals(queryFromFlag)) {
                String userGroupName = permTypeStr;
                String roleName = funcpermStr;
                permTypeStr = new StringBuilder(usrGrp()).append("“").append(userGroupName).append("”").append(assign()).append(role()).append("“").append(roleName).append("”").toString();
            } else if (QUERYFROM_USERBIZROLECOMROLEINPUT.equals(queryFromFlag)) {
                permTypeStr = new StringBuilder(bizRole()).append("“").append(permTypeStr).append("”").toString();
            } else if (QUERYFROM_USRGRPBIZROLECOMROLEINPUT.equals(queryFromFlag)) {
                String userGroupName = permTypeStr;
                String bizRoleName = funcpermStr;
                permTypeStr = new StringBuilder(usrGrp()).append("“").append(userGroupName).append("”").append(assign()).append(bizRole()).append("“").append(bizRoleName).append("”").toString();
            }
            // 逻辑处理后再更新
            builder.append(new Object[]{
                    row.get(0),
                    row.get(1),
                    includesubdimStr,
                    permTypeStr,
                    row.get(4),
                    row.get(5),
                    row.get(6),
                    row.get(7),
                    row.get(8),
                    row.get(9)
            });
        }
        // All other columns, funcperm included, are copied by index unchanged; the input is closed
        // only after the loop has read every row.
        ds.close();
        return builder.build();
    }
    
    /**
     * Returns a new set in which the two count columns become strings, view for any non-zero count
     * and an empty string for zero, with starttime and endtime moved before them; the input is
     * read to its end and closed.
     */
    private DataSet procTextForFpCountAndDrCount(DataSet ds){
        if(ds==null){
            return null;
        }
        Algo algo =  Algo.create("UserPermOverviewListDataRpt.procTextForFpCountAndDrCount");
        RowMeta rowMeta = ds.getRowMeta();
        // Fields are looked up by name, so the input column order does not matter here, unlike in
        // processText and procTextForSomeDs.
        RowMeta newRowMeta = new RowMeta(
                new Field[]{
                        rowMeta.getField("userid"),
                        rowMeta.getField("dimid"),
                        rowMeta.getField("includesubdim"),
                        rowMeta.getField("permtype"),
                        rowMeta.getField("funcperm"),
                        rowMeta.getField("id4hyperlink"),
                        rowMeta.getField("starttime"),
                        rowMeta.getField("endtime"),
                        new Field("fieldpermcount", DataType.StringType),
                        new Field("datarulecount",DataType.StringType)
                }
        );
        DataSetBuilder builder = algo.createDataSetBuilder(newRowMeta);
        String viewStr = view();
        while(ds.hasNext()){
            Row row = ds.next();
            String fieldpermcountStr = "";
            Long fieldpermcount = row.getLong("fieldpermcount");
            // A count of 3 becomes the view text, and 0 becomes an empty string; only zero versus
            // non-zero is checked.
            if(fieldpermcount.equals(0L)){
                fieldpermcountStr = "";
            }else{
                fieldpermcountStr = viewStr;
            }
            String datarulecountStr = "";
            Long datarulecount = row.getLong("datarulecount");
            if(datarulecount.equals(0L)){
                datarulecountStr = "";
            }else{
                datarulecountStr = viewStr;
            }

            builder.append(new Object[]{
                    row.get("userid"),
                    row.get("dimid"),
                    row.get("includesubdim"),
                    row.get("permtype"),
                    row.get("funcperm"),
                    row.get("id4hyperlink"),
                    row.get("starttime"),
                    row.get("endtime"),
                    fieldpermcountStr,
                    datarulecountStr
            });
        }
        ds.close();
        return builder.build();
    }
    
    /**
     * Maps codes in the eight-column disable, full-function and admin-group rows to display text
     * and returns a new set; the input is read to its end and closed, and copying by index needs
     * the eight-column layout built in query.
     */
    private DataSet procTextForSomeDs(DataSet ds){
        if(ds==null){
            return null;
        }
        Algo algo =  Algo.create("UserPermOverviewListDataRpt.procTextForSomeDs");
        RowMeta rowMeta = ds.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        String directDisFuncStr  =  directDisFunc();
        String superUserStr = superUser();
        String yesStr = yes();
        String noStr = no();
        while(ds.hasNext()){
            Row row = ds.next();
            //处理includesubdim字段
            String includesubdimStr = row.getString("includesubdim");
            // Only "1" and "0" are translated; the empty includesubdim of full-function and
            // admin-group rows stays empty.
            if("1".equals(includesubdimStr)){
                includesubdimStr = yesStr;
            }else if("0".equals(includesubdimStr)){
                includesubdimStr = noStr;
            }
            // 处理permtype字段
            String permtypeStr = row.getString("permtype");
            // '1' marks a disable row and '2' a full-function row; any other value is taken to be
            // an admin-group name and is quoted after the admin-group label.
            if("1".equals(permtypeStr)){
                permtypeStr = directDisFuncStr;
            }else if("2".equals(permtypeStr)){
                permtypeStr = superUserStr;
            }else{
                String adminGroupName = permtypeStr;
                permtypeStr = new StringBuilder(adminGroup()).append("“").append(adminGroupName).append("”").toString();
            }
            // 处理funcperm字段
            String funcpermStr = row.getString("funcperm");
            // Only disable rows carry '1' in funcperm; the empty funcperm of the other two sources
            // is left unchanged.
            if("1".equals(funcpermStr)){
                funcpermStr = directDisFuncStr;
            }

            // 逻辑处理后再更新
            builder.append(new Object[]{
                    row.get(0),
                    row.get(1),
                    includesubdimStr,
                    permtypeStr,
                    funcpermStr,
                    row.get(5),
                    row.get(6),
                    row.get(7)
            });
        }
        // The input is closed once every row has been copied, so only the returned set stays
        // usable.
        ds.close();
        return builder.build();
    }
}
