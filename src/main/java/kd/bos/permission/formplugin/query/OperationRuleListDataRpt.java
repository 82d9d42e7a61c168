/*
 * Builds the rows of an operation-rule report. Each row gives the cloud, app, entity, rule,
 * operation and enable state, plus the directors and the excepted users, user groups and roles.
 * `query` first resolves the cloud, app and entity filters into the set of entities in scope. Two
 * tasks on a shared pool then fetch each entity's operations and field keys while the rule SQL
 * runs. Rules whose operation or filter fields no longer exist on the entity are dropped, and
 * flags are turned into localized yes/no text. `joinDirectorAndExceptInfo` attaches the people
 * columns by rule-object id, and the cloud/app names are joined on by appid at the end.
 */
package kd.bos.permission.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class OperationRuleListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Prefix for the names of this class's DB queries, so each query is named after this report
     * class plus a suffix such as _opRuleDs.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * One static pool of two threads serves every report request. The two lookups started in query
     * can run side by side, but concurrent requests queue behind each other here.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("OperationRuleListDataRpt", 2);
    private static Log logger = LogFactory.getLog(OperationRuleListDataRpt.class);


    /**
     * Loads the localized label on each call, so query reads it once before the row loop instead
     * of once per row.
     */
    private String yes() {
        return ResManager.loadKDString("是", "OperationRuleListDataRpt_0", "bos-permission-formplugin");
    }
    private String no() {
        return ResManager.loadKDString("否", "OperationRuleListDataRpt_1", "bos-permission-formplugin");
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // Each filter collection is turned into a string form that
        // PermQueryReportUtil.appendFilters later turns into SQL conditions on the given table
        // alias and column.
        String cloudFilter = PermQueryReportUtil.idListToStr(filterInfo.getDynamicObjectCollection("cloudfilter"));
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(filterInfo.getDynamicObjectCollection("appfilter"));
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(filterInfo.getDynamicObjectCollection("entityfilter"));
        String enableStatus = filterInfo.getString("enablestatus");

        // The returned value replaces appFilter, and every later app restriction in this report
        // uses it.
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

        // This cloud/app relation is read again at the end, where it supplies the cloud and app
        // columns by appid.
        DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        if (cloudAppEntityRelationDS.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");//构造仅含有字段名的空dataset
        }

        // Entities come both from entity designs and from the business-object-to-app table. An
        // entity can appear under several apps, and the set below removes repeated entity numbers.
        DataSet appEntityDs = getAppEntityDs(appFilter, entityFilter);
        Set<String> entitySet = new HashSet<>(10);
        // Iterate a copy so appEntityDs can still be read by the public-rule join below.
        for (Row row : appEntityDs.copy()) {
            entitySet.add(row.getString("entity"));
        }
        // With no entity in scope, the same empty single-column dataset is returned as above, so
        // the report shows no rows.
        if (entitySet.isEmpty()) {
            return  DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        //异步任务
        //获取实体的操作项信息
        Future<Map<String, Map<String, String>>> entityOpInfoMapFuture = pool.submit(() -> {
            return getEntityOpInfoMap(entitySet);
        });
        //获取实体字段
        Future<Map<String, Set<String>>> entityFieldKeysMapFuture = pool.submit(() -> {
            return getEntityFieldKeysMap(entitySet);
        });

        // Bound to each flocaleid parameter. Every CASE then uses the localized name and falls
        // back to the base name when the localized one is null, empty or a single blank.
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        sql.append("select opo.fbizappid appid, opo.fentitytypeid entity, opo.fid opobjid, ")
            .append("case when opl.fname is null or opl.fname = '' or opl.fname = ' ' ")
            .append("then op.fname else opl.fname end as oprulename, ")
            .append("op.foperationkey operationkey, ")
            .append("opo.fobjenabled as enable, ")
            .append("op.frule oprule, op.fispreset as ispreset, ")
            .append("op.fispublic as ispublic ")
            .append("from t_perm_operationruleobj opo ")
            .append("join t_perm_operationrule op on (opo.foperationruleid = op.fid) ")
            .append("left join t_perm_operationrule_l opl on (op.fid = opl.fid and opl.flocaleid = ?) ")
            .append("where 1=1 ");
        // Any other value, such as empty, adds no condition and lists both enabled and disabled
        // rule objects.
        if ("1".equals(enableStatus)) {//启用
            sql.append(" and opo.fobjenabled = '1' ");
        } else if ("2".equals(enableStatus)) {//未启用
            sql.append(" and opo.fobjenabled = '0' ");
        }
        PermQueryReportUtil.appendFilters(sql, appFilter, "opo", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "opo", "fentitytypeid");
        // These rows come from rule objects, so opobjid is a real id that can later match
        // directors and exceptions.
        DataSet opRuleDs = DB.queryDataSet(algoKey + "_opRuleDs", DBRoute.permission, sql.toString(), new Object[] {localeName});

        //“全部”或者“未启用”下要考虑从未启用的规则 以及公用规则没有被启用的实体
        //公用规则： 表示该方案可以在其他适用实体上使用, 此类方案是否有启用不体现在opo上.
        if (!"1".equals(enableStatus)) {
            //1、从未启用的规则
            sql.setLength(0);
            //未启用的数据以空白占位
            sql.append("select op.fbizappid appid,op.fentitytypeid entity,' ' as opobjid, ")
                .append("case when opl.fname is null or opl.fname = '' or opl.fname = ' ' ")
                .append("then op.fname else opl.fname end as oprulename, ")
                .append("op.foperationkey operationkey, '0' as enable,")//禁用
                .append("op.frule oprule, op.fispreset as ispreset, ")
                .append("op.fispublic as ispublic ")
                .append("from t_perm_operationrule op ")
                .append("left join t_perm_operationrule_l opl on (op.fid = opl.fid and opl.flocaleid = ?) ");
            // Copy the shared select before adding the where clause, because sql itself is
            // extended differently below for the public-rule query.
            StringBuilder tempSql = new StringBuilder(sql)
                .append("where op.fid not in (select foperationruleid from t_perm_operationruleobj) ");
            PermQueryReportUtil.appendFilters(tempSql, appFilter, "op", "fbizappid");
            PermQueryReportUtil.appendFilters(tempSql, entityFilter, "op", "fentitytypeid");
            DataSet neverEnabledOpRuleDs = DB.queryDataSet(algoKey + "_neverEnabledOpRuleDs",
                    DBRoute.permission, tempSql.toString(), new Object[] {localeName});
            // Never-enabled rows carry ' ' as opobjid, so they cannot pick up exception users,
            // which are queried only where the rule-object id is not ' '.
            opRuleDs = opRuleDs.union(neverEnabledOpRuleDs);

            //2、部分启用情况下，该公用规则的未启用实体,记录须组装以适用实体所在应用填充appid
            sql.append("where op.fispublic = '1' and op.fid not in (")
                .append("select opo.foperationruleid from t_perm_operationruleobj opo where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, appFilter, "opo", "fbizappid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "opo", "fentitytypeid");
            sql.append(")");
            DataSet publicOpRuleDs = DB.queryDataSet(algoKey + "_publicOpRuleDs",
                    DBRoute.permission, sql.toString(), new Object[] {localeName});
            // appid and entity are taken from appEntityDs and the other seven columns from the
            // public-rule rows. This keeps the same nine columns, in the same order, as the other
            // two queries being unioned.
            publicOpRuleDs = appEntityDs.join(publicOpRuleDs, JoinType.CROSS).on("entity", "entity")
                    .select(new String[] {"appid", "entity"},
                            new String[] {"opobjid","oprulename",
                                    "operationkey", "enable","oprule", "ispreset", "ispublic"})
                    .finish();
            opRuleDs = opRuleDs.union(publicOpRuleDs);
        }

        // Checked before any per-row work, so an empty result skips waiting for the async lookups.
        if (opRuleDs.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }
        // Removes identical rows. For example, an entity listed under the same app both in entity
        // design and in the app mapping would otherwise give each public rule twice after the
        // join.
        opRuleDs = opRuleDs.distinct();

        Algo algo = Algo.create("OperationRuleListDataRpt.opRuleDs");
        // Unlike the SQL results, this schema includes operation, which is filled from the
        // entity's operation map rather than from the database.
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("appid", DataType.StringType));
        fields.add(new Field("entity", DataType.StringType));
        fields.add(new Field("opobjid", DataType.StringType));
        fields.add(new Field("oprulename", DataType.StringType));
        fields.add(new Field("operation", DataType.StringType));
        fields.add(new Field("operationkey", DataType.StringType));
        fields.add(new Field("enable", DataType.StringType));
        fields.add(new Field("oprule", DataType.StringType));
        fields.add(new Field("ispreset", DataType.StringType));
        fields.add(new Field("ispublic", DataType.StringType));

        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);


        // Blocks until each background lookup finishes. Entities whose lookup failed are simply
        // absent from the maps.
        Map<String, Map<String, String>> entityOpInfoMap = entityOpInfoMapFuture.get();
        Map<String, Set<String>> entityFieldKeysMap = entityFieldKeysMapFuture.get();
        String yes = yes(), no = no();
        // The label nextRow lets the inner filterRow loop discard the whole rule row as soon as
        // one field is missing.
        nextRow : for (Row row : opRuleDs) {//遍历需要查询的方案信息
            String entityNum = row.getString("entity");
            try {
                Map<String, String> opInfoMap = entityOpInfoMap.get(entityNum);
                // A missing map means the operation lookup failed or was empty for this entity.
                // The row is dropped rather than shown without an operation name.
                if (opInfoMap == null || opInfoMap.isEmpty()) {
                    continue;
                }
                String operationkey = row.getString("operationkey");
                String operationName = opInfoMap.get(operationkey);
                if (StringUtils.isEmpty(operationName)) {//已经找不到该操作项，跳过该方案
                    continue;
                }
                Set<String> fieldKeys = entityFieldKeysMap.get(entityNum);
                if (CollectionUtils.isEmpty(fieldKeys)) {
                    continue;
                }

                //1、处理规则
                String oprule = row.getString("oprule");
                // The normalized string is both what gets parsed here and what is written to the
                // oprule column.
                oprule = PermCommonUtil.replaceBackSlach(oprule);
                JSONObject jsonObj = JSONObject.parseObject(oprule);
                JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
                    String fieldName = filterRow.getString("fieldName");
                    // Only the part before the first dot is checked. For example, org.name is
                    // tested as org against the entity's field keys.
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(0, fieldName.indexOf('.'));
                    }
                    if (!fieldKeys.contains(fieldName)) {//字段不存在，过滤该方案
                        continue nextRow;
                    }
                }
                //2、处理启用状态、是否预设、是否公用规则等
                String enableStr = row.getString("enable");
                // Only the exact string 1 counts as yes. Null, 0 or any other value becomes no,
                // and the same holds for ispreset and ispublic.
                if ("1".equals(enableStr)) {
                    enableStr = yes;
                } else {
                    enableStr = no;
                }
                String ispresetStr = row.getString("ispreset");
                if ("1".equals(ispresetStr)) {
                    ispresetStr = yes;
                } else {
                    ispresetStr = no;
                }
                String ispublicStr = row.getString("ispublic");
                if ("1".equals(ispublicStr)) {
                    ispublicStr = yes;
                } else {
                    ispublicStr = no;
                }

                //merge到结果集
                builder.append(new Object[] { row.getString("appid"), entityNum, row.getString("opobjid"),
                    row.getString("oprulename"), operationName,row.getString("operationkey"),
                    enableStr, oprule, ispresetStr, ispublicStr });
            } catch (Exception e) {
                logger.debug("OperationRuleListDataRpt.appendOpRuleDs:entityNum=" + entityNum, e.getMessage());
            }
        }

        // Replaces the SQL rows with only the rows that survived the checks, now including the
        // operation name.
        opRuleDs = builder.build();

        //规则责任人、例外处理
        opRuleDs = joinDirectorAndExceptInfo(opRuleDs);

        // A left join, so rows whose appid has no cloud/app relation stay, with empty cloud and
        // app. appid and opobjid are not carried into the final columns.
        opRuleDs = opRuleDs.leftJoin(cloudAppEntityRelationDS).on("appid", "appid")
            .select(new String[] { "cloud", "app", "entity", "oprulename", "operation", "operationkey", "enable",
                "oprule", "ispreset", "ispublic", "director", "exceptuser", "exceptusrgrp", "exceptrole" })
            .finish();
        // Sorting uses cloud, then app, then entity. Further ordering and filtering are delegated
        // to the utility with the report's query parameters.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, opRuleDs, new String[] { "cloud", "app", "entity" });

    }

    /**
     * Adds director, exceptuser, exceptusrgrp and exceptrole columns by left-joining on opobjid.
     * Every input row is kept even when it has none of them.
     */
    private DataSet joinDirectorAndExceptInfo(DataSet opRuleDs) {
        String localeName = RequestContext.get().getLang().name();
        //合并数据记录的例外方案、责任人等信息
        StringBuilder sql = new StringBuilder("select d.foperationruleobjid opobjid, ")
            .append("case when ul.ftruename is null or ul.ftruename = '' or ul.ftruename = ' ' ")
            .append("then u.ftruename else ul.ftruename end as directorname, ")
            .append("case when ol.fname is null or ol.fname = '' or ol.fname = ' ' ")
            .append("then o.fname else ol.fname end as org ")
            .append("from t_perm_director d ")
            .append("join t_sec_user u on (d.fdirectorid = u.fid) ")
            .append("left join t_sec_user_l ul on (ul.fid = u.fid and ul.flocaleid = ?) ")
            .append("join t_org_org o on (d.forgid = o.fid) ")
            .append("left join t_org_org_l ol on (ol.fid = o.fid and ol.flocaleid = ?) ");
        DataSet directorDs = DB.queryDataSet(algoKey + "_directorDs", DBRoute.permission,
                sql.toString(), new Object[] {localeName, localeName});
        // First pass: one row per director of a rule object, with that director's orgs joined by
        // 、. For example, director A over orgs X and Y becomes A（X、Y）.
        directorDs = directorDs.groupBy(new String[] {"opobjid", "directorname"})
            .groupConcat("org", "org", "、")
            .finish()
            .executeSql("select opobjid,directorname||'（'||org||'）' userorg");
        // Second pass: all directors of the rule object are joined by ，. For example, A（X、Y） and
        // B（Z） become A（X、Y），B（Z）.
        directorDs = directorDs.groupBy(new String[] {"opobjid"})
                .groupConcat("userorg", "director", "，")
                .finish();
        sql.setLength(0);
        sql.append("select eu.foperationruleobjid opobjid, ")
            .append("case when ul.ftruename is null or ul.ftruename = '' or ul.ftruename = ' ' ")
            .append("then u.ftruename else ul.ftruename end ")
            .append("||'（'||u.fnumber||'）' exceptuser ")
            .append("from t_perm_exceptuser eu ")
            .append("join t_sec_user u on u.fid = eu.fuserid ")
            .append("left join t_sec_user_l ul on (ul.fid = u.fid  and ul.flocaleid = ?) ")
            .append("where eu.foperationruleobjid <> ' ' ");
        // Each excepted user reads as name（number）, and all of a rule object's users are
        // concatenated into one cell by the grouping below.
        DataSet exceptUserDs = DB.queryDataSet(algoKey + "_exceptUserDs", DBRoute.permission,
                sql.toString(), new Object[] {localeName});
        exceptUserDs = exceptUserDs.groupBy(new String[] {"opobjid"})
            .groupConcat("exceptuser", "exceptuser", "，").finish();
        sql.setLength(0);
        sql.append("select eug.foperationruleobjid opobjid, ")
            .append("case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
            .append("then ug.fname else ugl.fname end ").append(" ")
            .append("||'（'||ug.fnumber||'）' exceptusrgrp ")
            .append("from t_perm_oprexusrgrp eug ")
            .append("join t_sec_usergroup ug on eug.fusergroupid=ug.fid ")
            .append("left join t_sec_usergroup_l ugl on (ug.fid = ugl.fid and ugl.flocaleid = ?) ");
        // The user-group query has no blank-id condition, unlike the user query. A group row can
        // therefore only attach where its rule-object id equals a report row's opobjid.
        DataSet exceptUsrGrpDs = DB.queryDataSet(algoKey + "_exceptUsrGrpDs", DBRoute.permission,
                sql.toString(), new Object[] {localeName});
        exceptUsrGrpDs = exceptUsrGrpDs.groupBy(new String[] {"opobjid"})
                .groupConcat("exceptusrgrp", "exceptusrgrp", "，").finish();
        sql.setLength(0);
        sql.append("select opr.foperationruleobjid opobjid, ")
            .append("case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
            .append("then r.fname else rl.fname end ")
            .append("||'（'||r.fnumber||'）' exceptrole ")
            .append("from t_perm_oprexrole opr ")
            .append("join t_perm_role r on opr.froleid = r.fid ")
            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid = ?) ");
        DataSet exceptRoleDs = DB.queryDataSet(algoKey + "_exceptRoleDs", DBRoute.permission,
                sql.toString(), new Object[] {localeName});
        exceptRoleDs = exceptRoleDs.groupBy(new String[] {"opobjid"})
                .groupConcat("exceptrole", "exceptrole", "，").finish();
        // Each join's select lists every column kept so far plus the new one, so a later join that
        // drops a name would lose that column.
        opRuleDs = opRuleDs.leftJoin(directorDs).on("opobjid", "opobjid")//暂时没有责任人 也要展示
            .select(new String[] {"appid", "entity", "oprulename", "operation", "operationkey", "enable", "oprule",
                "ispreset", "ispublic", "opobjid", "director"})
            .finish();
        opRuleDs = opRuleDs.leftJoin(exceptUserDs).on("opobjid", "opobjid")
            .select(new String[] {"appid", "entity", "oprulename", "operation", "operationkey", "enable", "oprule",
                "ispreset", "ispublic", "opobjid", "director", "exceptuser"})
            .finish();
        opRuleDs = opRuleDs.leftJoin(exceptUsrGrpDs).on("opobjid", "opobjid")
            .select(new String[] {"appid", "entity", "oprulename", "operation", "operationkey", "enable", "oprule",
                "ispreset", "ispublic", "opobjid", "director", "exceptuser", "exceptusrgrp"})
            .finish();
        opRuleDs = opRuleDs.leftJoin(exceptRoleDs).on("opobjid", "opobjid")
            .select(new String[] {"appid", "entity", "oprulename", "operation", "operationkey", "enable", "oprule",
                "ispreset", "ispublic","opobjid", "director", "exceptuser", "exceptusrgrp", "exceptrole"})
            .finish();
        return opRuleDs;
    }


    /**
     * 获得业务实体应用
     */
    private DataSet getAppEntityDs(String appFilter, String entityFilter) {
        //获得实体与应用的关系
        StringBuilder sql = new StringBuilder("select app.fid appid,ed.fnumber entity ")
            .append("from t_meta_bizapp app ")
            .append("join t_meta_entitydesign ed on (app.fid = ed.fbizappid) ")
            .append("where ed.fistemplate = '0' ") // 非模板
            .append(" and ed.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') "
                    + "and ed.ftype = '0' ");//业务单据
        // The same app and entity filters are applied to both sources, so the union only covers
        // entities inside the report's filters.
        PermQueryReportUtil.appendFilters(sql, appFilter, "app", "fid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ed", "fnumber");
        DataSet appEntityDs = DB.queryDataSet(algoKey + "_appEntityDs", DBRoute.meta, sql.toString());

        //补充业务实体与业务应用范围关系
        sql.setLength(0);
        // Adds app-entity pairs from the permission database's mapping table, which can place an
        // entity under an app other than its design app.
        sql.append("select boa.fbizappid appid,boa.fbizobjid entity ")
            .append("from t_perm_bizobjapp boa ")
            .append("where 1=1 ");
        PermQueryReportUtil.appendFilters(sql, appFilter, "boa", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "boa", "fbizobjid");
        DataSet bizObjAppDs = DB.queryDataSet(algoKey + "_bizObjAppDs", DBRoute.permission, sql.toString());

        //获得符合要求的实体
        sql.setLength(0);
        // Only the entity filter applies here. This list checks that mapped entities are real
        // non-template business entities of the allowed model types.
        sql.append("select ed.fnumber entity ")
            .append("from t_meta_entitydesign ed ")
            .append("where ed.fistemplate = '0' ") // 非模板
            .append(" and ed.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') "
                    + "and ed.ftype = '0' ");//业务单据
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ed", "fnumber");
        DataSet entityDs = DB.queryDataSet(algoKey + "_entityDs", DBRoute.meta, sql.toString());

        // An inner join, so mapping rows for entities missing from the design list are discarded
        // before the union.
        bizObjAppDs = bizObjAppDs.join(entityDs)
            .on("entity", "entity")
            .select(new String[] {"appid", "entity"})
            .finish();

        // The union can keep an app-entity pair present in both sources. Callers deduplicate
        // entities with a set and rows with distinct.
        return appEntityDs.union(bizObjAppDs);
    }

    /**
     * 获取实体的操作项信息
     */
    private static Map<String, Map<String, String>> getEntityOpInfoMap(Set<String> entityNumSet) {
        Map<String, Map<String, String>> result = new HashMap<>(10);
        for (String entityNum : entityNumSet) {
            try {
                // Stores, per entity, the map from operation key to operation name that query uses
                // to name and validate each rule.
                result.put(entityNum, OperationHelper.getOperationInfoMap(entityNum));
            } catch (Exception e) {
                // A failing entity is only logged and left out of the map, which later causes all
                // of its rules to be skipped.
                logger.debug("OperationRuleListDataRpt.getEntityOpInfoMap:" + entityNum, e.getMessage());
            }
        }
        return result;
    }

    /**
     * 获取实体字段信息
     */
    private static Map<String, Set<String>> getEntityFieldKeysMap(Set<String> entityNumSet) {
        Map<String, Set<String>> result = new HashMap<>(10);
        for (String entityNum : entityNumSet) {
            try {
                MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
                // Only the key set of all fields is kept. query checks filterRow field names
                // against it, after cutting at the first dot.
                Set<String> fieldKeys = entityTypeInfo.getAllFields().keySet();
                result.put(entityNum, fieldKeys);
            } catch (Exception e) {
                // A failure leaves the entity out, so query treats it as having no fields and
                // drops its rules.
                logger.debug("OperationRuleListDataRpt.getEntityFieldKeysMap:" + entityNum, e.getMessage());
            }
        }
        return result;
    }

}
