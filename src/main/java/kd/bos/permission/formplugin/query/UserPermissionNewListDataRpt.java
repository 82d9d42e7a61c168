/*
 * Builds a report data set that lists, for each user, the function permissions granted or disabled
 * on a dimension, and how each one arises: directly, through a common role, through a business
 * role, through a user group, or through a chain of these, plus full-function users and admin
 * groups. query reads the report filters and builds up to ten parameterized SQL inputs that share
 * one row layout. It stacks the inputs that fit the chosen status and business-role mode, and
 * procText turns their code columns into localized text. It then caps the row count, joins the
 * dimension, cloud/app and entity lookups, and unions in the super-user and admin-group rows
 * formatted by procText2. The result goes to a shared helper for ordering and filtering.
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
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * Report data plugin whose only public entry point is query. All working state lives in locals of
 * that call except algoKey, which is fixed per instance.
 */
public class UserPermissionNewListDataRpt extends AbstractReportListDataPlugin
{
  /**
   * Class name, used as the Algo key in query and as the prefix of every DbInput and
   * DB.queryDataSet name, so that each input carries a distinct name such as
   * <class>_userDisPermInput.
   */
  private final String algoKey = getClass().getName();
  /**
   * The SQL below writes these type and status codes into the permtype and permstatus columns, and
   * procText/procText2 compare against them to pick the display text.
   */
  private static final int MAX_ROWS_4SORT = 1000000;
  /**
   * Codes 1 to 10 come from the permission SQL in query and are decoded by procText; codes 11 and
   * 12 come from the super-user and admin-group SQL and are decoded by procText2.
   */
  private static final String PERMTYPE_DIRECTFUNC = "1";
  private static final String PERMTYPE_ROLE = "2";
  private static final String PERMTYPE_BIZROLE = "3";
  private static final String PERMTYPE_USERGRP_ROLE = "4";
  private static final String PERMTYPE_USRGRP_BIZROLE = "5";
  private static final String PERMTYPE_DIRECTDISFUNC = "6";
  private static final String PERMTYPE_BIZROLEDISFUNC = "7";
  private static final String PERMTYPE_USRGRP_BIZROLE_DISFUNC = "8";
  private static final String PERMTYPE_BIZROLEFUNC = "9";
  private static final String PERMTYPE_USERGRP_BIZROLEFUNC = "10";
  private static final String PERMTYPE_SUPERUSER = "11";
  private static final String PERMTYPE_ADMINGROUP = "12";
  /**
   * Status 1 is written by the three disabled-permission queries and status 2 by the granted ones;
   * procText maps them to the disPerm and hasPerm labels.
   */
  private static final String PERMSTATUS_DISPERM = "1";
  private static final String PERMSTATUS_HASPERM = "2";

  /**
   * Each label helper loads its localized text from the bos-permission-formplugin resources by
   * key, with the Chinese literal as the default text; procText and procText2 mostly read these
   * once before their row loops.
   */
  private String directDisFunc()
  {
    return ResManager.loadKDString("直接禁权", "UserPermissionNewListDataRpt_0", "bos-permission-formplugin", new Object[0]);
  }

  private String disPerm() {
    return ResManager.loadKDString("禁用", "UserPermissionNewListDataRpt_1", "bos-permission-formplugin", new Object[0]);
  }

  private String yes() {
    return ResManager.loadKDString("是", "UserPermissionNewListDataRpt_2", "bos-permission-formplugin", new Object[0]);
  }

  private String no() {
    return ResManager.loadKDString("否", "UserPermissionNewListDataRpt_3", "bos-permission-formplugin", new Object[0]);
  }

  private String bizRoleDisFunc() {
    return ResManager.loadKDString("禁用权限", "UserPermissionNewListDataRpt_4", "bos-permission-formplugin", new Object[0]);
  }

  private String directFunc() {
    return ResManager.loadKDString("直接授权", "UserPermissionNewListDataRpt_5", "bos-permission-formplugin", new Object[0]);
  }

  private String hasPerm() {
    return ResManager.loadKDString("有权", "UserPermissionNewListDataRpt_6", "bos-permission-formplugin", new Object[0]);
  }

  /**
   * role(), bizRole(), usrGrp() and adminGroup() end with the —— separator so that the quoted name
   * appended next follows directly after the label.
   */
  private String role() {
    return ResManager.loadKDString("通用角色", "UserPermissionNewListDataRpt_7", "bos-permission-formplugin", new Object[0]) + "——";
  }

  private String bizRoleFunc() {
    return ResManager.loadKDString("补充权限", "UserPermissionNewListDataRpt_8", "bos-permission-formplugin", new Object[0]);
  }

  private String bizRole() {
    return ResManager.loadKDString("业务角色", "UserPermissionNewListDataRpt_9", "bos-permission-formplugin", new Object[0]) + "——";
  }

  /**
   * Starts with a space because it is appended right after a closing quotation mark in the
   * business-role texts, which gives ...“B1” <label>——“R1”.
   */
  private String containRole() {
    return " " + 
      ResManager.loadKDString("包含的通用角色", "UserPermissionNewListDataRpt_10", "bos-permission-formplugin", new Object[0]) + 
      "——";
  }

  private String usrGrp() {
    return ResManager.loadKDString("用户组", "UserPermissionNewListDataRpt_11", "bos-permission-formplugin", new Object[0]) + "——";
  }

  /**
   * Has no separator; procText puts it between a quoted user-group name and the role or
   * business-role label, as in <usrGrp>“G1”<assign><role>“R1”.
   */
  private String assign() {
    return ResManager.loadKDString("分配的", "UserPermissionNewListDataRpt_12", "bos-permission-formplugin", new Object[0]);
  }

  private String superUser() {
    return ResManager.loadKDString("全功能用户", "UserPermissionNewListDataRpt_13", "bos-permission-formplugin", new Object[0]);
  }

  private String adminGroup()
  {
    return ResManager.loadKDString("管理员分组授权", "UserPermissionNewListDataRpt_14", "bos-permission-formplugin", new Object[0]) + "——";
  }

  /**
   * Returns the Chinese opening quote when the request language is zh_CN and a plain double quote
   * for every other language; getRightQuotationMark mirrors this, so the marks around a name
   * always come as a pair.
   */
  private String getLeftQuotationMark() {
    String langName = RequestContext.get().getLang().name();
    if ("zh_CN".equals(langName)) {
      return "“";
    }
    return "\"";
  }

  private String getRightQuotationMark() {
    String langName = RequestContext.get().getLang().name();
    if ("zh_CN".equals(langName)) {
      return "”";
    }
    return "\"";
  }

  /**
   * selectPermStatus chooses the branches: 1 builds only granted-permission inputs, 2 builds only
   * disabled ones, and 0 builds both. In single business-role mode the direct-grant,
   * direct-disable and user common-role inputs are never built and appear in no input list.
   */
  public DataSet query(ReportQueryParam reportQueryParam, Object extra) {
    // Maps the logical filter keys used below (orgfilter, dimfilter, userfilter and so on) to the
    // field numbers of the userspermreport filter form, so each filter value can be read by key.
    Map<String, String> fieldNumMap = new HashMap<>(10);
    PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "userspermreport");

    FilterInfo filterInfo = reportQueryParam.getFilter();
    DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
    Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
    DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
    DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
    DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
    DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));

    DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));

    // selectDimType is bound to most fdimtype placeholders, and it is also passed to the dimension
    // filter, the dimension lookup and the entity lookup helpers.
    int selectPermStatus = filterInfo.getInt(fieldNumMap.get("selectpermstatus"));
    String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));

    // Each selected collection becomes a filter string that appendFilters later inserts into the
    // WHERE clauses; entities and apps go through their own dedicated helpers.
    String orgFilter = PermQueryReportUtil.idListToStr(orgs);

    String userFilter = PermQueryReportUtil.idListToStr(users);
    String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
    String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
    String permFilter = PermQueryReportUtil.idListToStr(perms);

    String cloudFilter = PermQueryReportUtil.idListToStr(clouds);

    // The app filter may be rewritten using the cloud filter, and every SQL branch and
    // getCloudAndAppDs below use the returned value, so this step must run before any query text
    // is built.
    appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

    // The request language name is bound to every flocaleid placeholder, so each _l table supplies
    // names in the current user's language.
    String localeName = RequestContext.get().getLang().name();
    boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
    StringBuilder sql = new StringBuilder();
    Algo algo = Algo.create(this.algoKey);
    // Every permission query selects these fourteen columns in exactly this order with these
    // types. Sharing one RowMeta across all DbInputs is what lets createDataSet stack the inputs,
    // so a column added here must also be added to every SELECT at the same position.
    List<Field> fields = new ArrayList<>(8);

    fields.add(new Field("userid", DataType.LongType));
    fields.add(new Field("dimid", DataType.LongType));
    fields.add(new Field("includesubdim", DataType.StringType));
    fields.add(new Field("permtype", DataType.StringType));
    fields.add(new Field("permtype1", DataType.StringType));
    fields.add(new Field("permtype2", DataType.StringType));
    fields.add(new Field("permtype3", DataType.StringType));
    fields.add(new Field("funcpermitem", DataType.StringType));
    fields.add(new Field("entity", DataType.StringType));
    fields.add(new Field("appid", DataType.StringType));
    fields.add(new Field("permstatus", DataType.StringType));
    fields.add(new Field("permstatustag", DataType.StringType));
    fields.add(new Field("starttime", DataType.DateType));
    fields.add(new Field("endtime", DataType.DateType));

    RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

    // Inputs for branches that are not built stay null. They are listed only in the createDataSet
    // calls for the status and mode that build them.
    DbInput userDisPermInput = null; DbInput bizRoleDisPermInput = null; DbInput usrGrpBizRoleDisPermInput = null;
    DbInput userDirectPermInput = null; DbInput userRolePermInput = null; DbInput bizRoleFunPermInput = null; DbInput usrGrpBizRoleFunPermInput = null; DbInput bizRoleComPermInput = null; DbInput usrGrpBizRoleComPermInput = null; DbInput usrGrpRolePermInput = null;
    // Disabled-permission branch, taken for status 0 or 2; its rows carry status code 1 and
    // permstatustag '0'.
    if ((0 == selectPermStatus) || (2 == selectPermStatus)) {
      if (!isSingleBizRole) {
        // Direct disables from t_perm_disfunperm have no role or group, so permtype1 to permtype3
        // are empty. TO_DATE(null) gives typed null dates that match the date columns of the other
        // inputs.
        sql.append("select ").append("dp.fuserid as userid,dp.forgid as dimid, ")
          .append("dp.fisincludesuborg as includesubdim,").append("'").append(PERMTYPE_DIRECTDISFUNC)
          .append("'").append(" as permtype, ").append("'' as permtype1, ")
          .append("'' as permtype2, ").append("'' as permtype3, ")
          .append("dp.fpermitemid as funcpermitem,dp.fentitytypeid as entity,dp.fbizappid as appid,")
          .append("'").append(PERMSTATUS_DISPERM).append("'").append(" as permstatus, ")
          .append("'0' as permstatustag, ").append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
          .append("from t_perm_disfunperm dp ")
          .append("where dp.fdimtype = ? ");
        // Filters are always appended in the same order: user, then dimension (using the dim type,
        // the org filter and the dim value), then permission item, entity and app. Each filter
        // targets the alias of the table that owns the column.
        PermQueryReportUtil.appendFilters(sql, userFilter, "dp", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "dp", "forgid");
        PermQueryReportUtil.appendFilters(sql, permFilter, "dp", "fpermitemid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "dp", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "dp", "fbizappid");

        // Holds one value for each placeholder written in the base SQL text, in order; here the
        // only placeholder is fdimtype.
        Object[] params = { selectDimType };

        userDisPermInput = new DbInput(this.algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
      }

      // Clears the direct-disable SQL that may still be in the builder; in single business-role
      // mode the builder is already empty at this point.
      sql.setLength(0);
      // Business-role disables reach users through t_perm_userbizrole and take their dimension
      // from t_perm_bizroleorg. The CASE uses the localized name and falls back to the base name
      // when the localized one is null, empty or a single space; for example, bl.fname = ' ' with
      // br.fname = 'BR1' gives permtype1 = 'BR1'. The dates come from the user's business-role
      // assignment.
      sql.append("select ub.fuserid as userid,bo.forgid as dimid, ").append("bo.fisincludesuborg as includesubdim,").append("'").append(PERMTYPE_BIZROLEDISFUNC).append("'").append(" as permtype, ").append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ").append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ").append(" end  as permtype1, ").append("'' as permtype2, ").append("'' as permtype3, ").append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,").append("'").append(PERMSTATUS_DISPERM).append("'").append(" as permstatus, ").append("'0' as permstatustag, ").append("ub.fstarttime as starttime,ub.fendtime as endtime ").append("from t_perm_bizroledisperm bdp ").append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ").append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ").append("join t_perm_bizrole br on(br.fid = bdp.fid) ").append("left join t_perm_bizrole_l bl on (bl.fid=br.fid and bl.flocaleid = ?) ").append("where bo.fdimtype = ? ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");

      // Order matches the placeholders: bl.flocaleid first, then bo.fdimtype.
      Object[] params = { localeName, selectDimType };

      bizRoleDisPermInput = new DbInput(this.algoKey + "_bizRoleDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

      sql.setLength(0);
      // The same disables reached through user groups: t_sec_usergroupstaff expands each group
      // into its users, permtype1 holds the group name and permtype2 the business-role name, both
      // with the same localized fallback. This path has no date range, so both dates are typed
      // nulls.
      sql.append("select ugs.fuserid as userid,bo.forgid as dimid, ")
        .append("bo.fisincludesuborg as includesubdim,").append("'")
        .append(PERMTYPE_USRGRP_BIZROLE_DISFUNC).append("'").append(" as permtype, ")
        .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
        .append(" then ").append(" ug.fname ").append(" else ").append(" ugl.fname ")
        .append(" end as permtype1, ")
        .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
        .append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ")
        .append(" end as permtype2, ").append("'' as permtype3, ")
        .append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,")
        .append("'").append(PERMSTATUS_DISPERM).append("'").append(" as permstatus, ")
        .append("'0' as permstatustag,").append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
        .append("from t_perm_bizroledisperm bdp ").append("join t_perm_usrgrpbizrole ugb on ugb.fbizroleid = bdp.fid ")
        .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid )")
        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
        .append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
        .append("join t_perm_bizrole br on (br.fid=bdp.fid ) ")
        .append("left join t_perm_bizrole_l bl on (bl.fid=br.fid and bl.flocaleid = ?) ")
        .append("where bo.fdimtype = ? ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");

      // Two locale values, one for ugl and one for bl, followed by the dim type.
      params = new Object[] { localeName, localeName, selectDimType };

      usrGrpBizRoleDisPermInput = new DbInput(this.algoKey + "_usrGrpBizRoleDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
    }

    // Granted-permission branch, taken for status 0 or 1; its rows carry status code 2 and
    // permstatustag '1'.
    if ((0 == selectPermStatus) || (1 == selectPermStatus)) {
      if (!isSingleBizRole) {
        sql.setLength(0);
        // Direct grants from t_perm_userpermdetail take the dimension id, the include-sub flag and
        // the dim type from that table's own fdimid, fisincludesub and fdimtype columns.
        sql.append("select ").append("upd.fuserid as userid,upd.fdimid as dimid, ")
          .append("upd.fisincludesub as includesubdim,").append("'").append(PERMTYPE_DIRECTFUNC)
          .append("'").append(" as permtype, ").append("'' as permtype1, ")
          .append("'' as permtype2, ").append("'' as permtype3, ")
          .append("upd.fpermitemid as funcpermitem,upd.fentitytypeid as entity,upd.fbizappid as appid,")
          .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
          .append("'1' as permstatustag, ")
          .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
          .append("from t_perm_userpermdetail upd ").append("where upd.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "upd", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "upd", "fdimid");
        PermQueryReportUtil.appendFilters(sql, permFilter, "upd", "fpermitemid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "upd", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "upd", "fbizappid");

        // Unlike the other queries, fdimtype here is bound to element 1 of the array returned by
        // getSuitableDimType, not to selectDimType itself.
        Object[] params = { PermCommonUtil.getSuitableDimType(selectDimType)[1] };

        userDirectPermInput = new DbInput(this.algoKey + "_userDirectPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        // Carries the same filter values that the user common-role SQL below uses, so that the
        // utility can count the matching rows before that SQL is built.
        Map<String, Object> roleParams = new HashMap<>(10);
        roleParams.put("selectDimType", selectDimType);
        roleParams.put("userFilter", userFilter);
        roleParams.put("orgFilter", orgFilter);
        roleParams.put("dim", dim);
        roleParams.put("permFilter", permFilter);
        roleParams.put("entityFilter", entityFilter);
        roleParams.put("appFilter", appFilter);
        int userRolePermDataCount = PermQueryReportUtil.getUserRolePermDataCount(roleParams);
        // A count above 2,000,000 aborts the whole report with a business exception before the
        // user common-role SQL is built; a count of exactly 2,000,000 still proceeds.
        if (userRolePermDataCount > 2000000) {
          throw new KDBizException(
            ResManager.loadKDString("所查询数据的“用户分配通用角色”权限数据量过大，请修改查询条件缩小查询范围或使用“用户权限汇总表”进行查询", "UserPermissionNewListDataRpt_15", "bos-permission-formplugin", new Object[0]));
        }

        sql.setLength(0);
        // Common roles assigned directly to a user. Only enabled roles (fenable = '1') join, and
        // each role expands to its permission items through t_perm_rolepermdetial, so one
        // assignment yields one row per item.
        sql.append("select ").append("ur.fuserid as userid,ur.forgid as dimid, ")
          .append("ur.fisincludesuborg as includesubdim, ").append("'").append(PERMTYPE_ROLE)
          .append("'").append(" as permtype, ")
          .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
          .append(" then ").append(" r.fname ").append(" else ").append(" rl.fname ")
          .append(" end as permtype1, ").append("'' as permtype2, ")
          .append("'' as permtype3, ")
          .append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
          .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
          .append("'1' as permstatustag, ")
          .append("ur.fstarttime as starttime,ur.fendtime as endtime ")
          .append("from t_perm_userrole ur ").append("join t_perm_role r on (ur.froleid = r.fid  and r.fenable = '1') ")
          .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid = ?) ")
          .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
          .append("where ur.fdimtype = ? ");
        PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
        PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");

        // rl.flocaleid first, then ur.fdimtype.
        params = new Object[] { localeName, selectDimType };

        userRolePermInput = new DbInput(this.algoKey + "_userRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
      }

      sql.setLength(0);
      // Supplementary items granted by a business role itself (t_perm_bizroleperm), reached
      // through the user's business-role assignment; permtype1 holds the business-role name.
      sql.append("select ").append("ub.fuserid as userid,bo.forgid as dimid, ")
        .append("bo.fisincludesuborg as includesubdim, ").append("'").append(PERMTYPE_BIZROLEFUNC)
        .append("'").append(" as permtype, ")
        .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
        .append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ")
        .append(" end  as permtype1, ").append("'' as permtype2, ").append("'' as permtype3, ")
        .append("bp.fpermitemid as funcpermitem,bp.fentitytypeid as entity,bp.fbizappid as appid, ")
        .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
        .append("'1' as permstatustag, ")
        .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
        .append("from t_perm_userbizrole ub ").append("join t_perm_bizrole br on (ub.fbizroleid = br.fid) ")
        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
        .append("join t_perm_bizroleperm bp on bp.fid = br.fid ")
        .append("join t_perm_bizroleorg bo on bo.fid = br.fid ").append("where bo.fdimtype = ? ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");

      Object[] params = { localeName, selectDimType };

      bizRoleFunPermInput = new DbInput(this.algoKey + "_bizRoleFunPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

      sql.setLength(0);
      // The same business-role items reached through user groups; permtype1 holds the group name
      // and permtype2 the business-role name, and both dates are typed nulls.
      sql.append("select ").append("ugs.fuserid as userid,bo.forgid as dimid, ")
        .append("bo.fisincludesuborg as includesubdim,").append("'")
        .append(PERMTYPE_USERGRP_BIZROLEFUNC).append("'").append(" as permtype, ")
        .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
        .append(" then ").append(" ug.fname ").append(" else ").append(" ugl.fname ")
        .append(" end as permtype1, ")
        .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
        .append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ")
        .append(" end as permtype2, ").append("'' as permtype3, ")
        .append("bp.fpermitemid as funcpermitem,bp.fentitytypeid as entity,bp.fbizappid as appid, ")
        .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
        .append("'1' as permstatustag, ")
        .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
        .append("from t_perm_usrgrpbizrole ugb ")
        .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
        .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
        .append("join t_perm_bizroleperm bp on bp.fid = br.fid ")
        .append("join t_perm_bizroleorg bo on bo.fid = br.fid ").append("where bo.fdimtype = ? ");

      PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");

      params = new Object[] { localeName, localeName, selectDimType };

      usrGrpBizRoleFunPermInput = new DbInput(this.algoKey + "_usrGrpBizRoleFunPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

      sql.setLength(0);
      // Common roles contained in a business role (t_perm_bizrolecomrole), expanded to their
      // items. permtype1 holds the business-role name and permtype2 the contained role name, and
      // only enabled roles count.
      sql.append("select ").append("ub.fuserid as userid,bo.forgid as dimid, ")
        .append("bo.fisincludesuborg as includesubdim, ").append("'").append(PERMTYPE_BIZROLE)
        .append("'").append(" as permtype, ")
        .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
        .append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ")
        .append(" end as permtype1, ")
        .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
        .append(" then ").append(" r.fname ").append(" else ").append(" rl.fname ")
        .append(" end as permtype2, ").append("'' as permtype3, ")
        .append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
        .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
        .append("'1' as permstatustag, ")
        .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
        .append("from t_perm_userbizrole ub ").append("join t_perm_bizrole br on (ub.fbizroleid = br.fid) ")
        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
        .append("join t_perm_bizrolecomrole bc on bc.fid = br.fid ")
        .append("join t_perm_role r on (bc.froleid = r.fid and r.fenable = '1') ")
        .append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
        .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
        .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
        .append("where bo.fdimtype = ? ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");

      // Placeholders in order: bl.flocaleid, rl.flocaleid, then bo.fdimtype.
      params = new Object[] { localeName, localeName, selectDimType };

      bizRoleComPermInput = new DbInput(this.algoKey + "_bizRoleComPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

      sql.setLength(0);
      // The longest chain: user group, then business role, then contained common role, then items.
      // All three name columns are filled, in that same order.
      sql.append("select ").append("ugs.fuserid as userid,bo.forgid as dimid, ")
        .append("bo.fisincludesuborg as includesubdim, ").append("'").append(PERMTYPE_USRGRP_BIZROLE)
        .append("'").append(" as permtype, ")
        .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
        .append(" then ").append(" ug.fname ").append(" else ").append(" ugl.fname ")
        .append(" end as permtype1, ")
        .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
        .append(" then ").append(" br.fname ").append(" else ").append(" bl.fname ")
        .append(" end as permtype2, ")
        .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
        .append(" then ").append(" r.fname ").append(" else ").append(" rl.fname ")
        .append(" end as permtype3, ")
        .append("rpd.fpermitemid as funcpermitem,rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
        .append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ")
        .append("'1' as permstatustag, ")
        .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
        .append("from t_perm_usrgrpbizrole ugb ")
        .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
        .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
        .append("join t_perm_bizrolecomrole bc on bc.fid = br.fid ")
        .append("join t_perm_role r on (bc.froleid = r.fid and r.fenable = '1') ")
        .append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
        .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
        .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
        .append("where bo.fdimtype = ? ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");

      // Three locale values, for ugl, bl and rl, followed by the dim type.
      params = new Object[] { localeName, localeName, localeName, selectDimType };

      usrGrpBizRoleComPermInput = new DbInput(this.algoKey + "_usrGrpBizRoleComPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

      sql.setLength(0);
      // Common roles assigned to a user group and expanded to the group's users. The dimension and
      // dates come from t_perm_usrgrprole itself, not from a business-role org row.
      sql.append("select ugs.fuserid as userid,ugr.fdimid as dimid, ").append("ugr.fincludesub as includesubdim,").append("'").append(PERMTYPE_USERGRP_ROLE).append("'").append(" as permtype, ").append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ").append(" then ").append(" ug.fname ").append(" else ").append(" ugl.fname ").append(" end as permtype1, ").append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ").append(" then ").append(" r.fname ").append(" else ").append(" rl.fname ").append(" end as permtype2, ").append("'' as permtype3, ").append("rpd.fpermitemid as funcpermitem, ").append("rpd.fentitytypeid as entity, ").append("rpd.fbizappid as appid, ").append("'").append(PERMSTATUS_HASPERM).append("'").append(" as permstatus, ").append("'1' as permstatustag, ").append("ugr.fstarttime as starttime,ugr.fendtime as endtime ").append("from t_perm_usrgrprole ugr ").append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ").append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ").append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ").append("join t_perm_role r on (ugr.froleid = r.fid and r.fenable = '1') ").append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ").append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ").append("where ugr.fdimtype = ? ");

      PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
      PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
      PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
      PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
      PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");

      params = new Object[] { localeName, localeName, selectDimType };

      usrGrpRolePermInput = new DbInput(this.algoKey + "_usrGrpRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
    }

    DataSet allPermDS = null;

    // Stacks only the inputs built for the chosen status and mode. For example, status 1 outside
    // single business-role mode stacks seven granted inputs, and status 0 in that mode stacks all
    // ten.
    if (1 == selectPermStatus) {
      if (isSingleBizRole)
        allPermDS = algo.createDataSet(new Input[] { bizRoleFunPermInput, bizRoleComPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput });
      else {
        allPermDS = algo.createDataSet(new Input[] { userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput, usrGrpRolePermInput, userDirectPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput });
      }
    }
    else if (2 == selectPermStatus) {
      if (isSingleBizRole)
        allPermDS = algo.createDataSet(new Input[] { bizRoleDisPermInput, usrGrpBizRoleDisPermInput });
      else
        allPermDS = algo.createDataSet(new Input[] { bizRoleDisPermInput, userDisPermInput, usrGrpBizRoleDisPermInput });
    }
    else if (isSingleBizRole) {
      allPermDS = algo.createDataSet(new Input[] { bizRoleDisPermInput, bizRoleFunPermInput, bizRoleComPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput });
    }
    else {
      allPermDS = algo.createDataSet(new Input[] { bizRoleDisPermInput, userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput, usrGrpRolePermInput, userDisPermInput, userDirectPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput });
    }

    // Rewrites the code columns as display text and folds permtype1 to permtype3 into permtype, so
    // from here on the data set has eleven columns and no separate name columns.
    allPermDS = procText(allPermDS);

    // Count rows on a copy; any failure is reported as exceeding the sortable row limit
    try {
      // The count runs on a copy so allPermDS itself is not consumed before the joins below.
      // The copy is always closed; a close failure after an earlier error is attached to that
      // error as suppressed.
      try (DataSet copyDataSet = allPermDS.copy()) {
        int count = 0;
        for (Row row : copyDataSet) {
          count++;
          // Row MAX_ROWS_4SORT + 1 aborts the count.
          if (count > MAX_ROWS_4SORT)
            throw new AlgoExceedAllowMaxRows4SortException();
        }
      }
    } catch (Exception e) {
      throw new AlgoExceedAllowMaxRows4SortException();
    }

    DataSet otherPermDs = null;
    // Super-user and admin-group rows are added only when the disabled-only status (2) is not
    // selected. They carry a single space for dimension, entity, app and cloud, skip the lookup
    // joins below, and are unioned in at the end.
    if (2 != selectPermStatus) {
      sql.setLength(0);
      // These columns are already in the final report order rather than the permission RowMeta
      // order, and procText2 keeps that order.
      sql.append("select ' ' as includesubdim,").append("'").append(PERMTYPE_SUPERUSER)
        .append("'").append(" as permtype, ").append("'' as permtype1, ")
        .append("' ' as permstatus, ' ' as permstatustag, ").append(" ' ' as funcpermitem,")
        .append("su.fuserid as userid,' ' as dimtypenum, ").append(" ' ' as dimtypename, ").append(" ' ' as entity, ")
        .append(" ' ' as app, ").append(" ' ' as cloud ").append("from t_perm_superuser su ")
        .append("join t_sec_user u on u.fid=su.fuserid ").append("where 1=1 ");
      PermQueryReportUtil.appendFilters(sql, userFilter, "su", "fuserid");

      // This SQL has no placeholders, so no parameters are passed. permtype1 is empty because a
      // super user has no group name.
      otherPermDs = DB.queryDataSet(this.algoKey + "_superUserDS", DBRoute.permission, sql.toString());
      // The admin-group query runs only when the user filter string differs from the literal ('').
      if (!userFilter.equals("('')")) {
        sql.setLength(0);
        // An admin group counts only when its admin scheme is enabled. permtype1 is the localized
        // group name, with the same fallback to the base name.
        sql.append("select ' ' as includesubdim,").append("'").append(PERMTYPE_ADMINGROUP)
          .append("'").append(" as permtype, ")
          .append(" case when al.fname is null or al.fname = '' or al.fname = ' ' ")
          .append(" then ").append(" a.fname ").append(" else ").append(" al.fname ")
          .append(" end as permtype1, ")
          .append("' ' as permstatus, ' ' as permstatustag, ").append(" ' ' as funcpermitem, ")
          .append("ua.fuserid as userid,' ' as dimtypenum, ")
          .append(" ' ' as dimtypename, ").append(" ' ' as entity, ")
          .append(" ' ' as app, ").append(" ' ' as cloud ")
          .append("from t_perm_useradmingroup ua ")
          .append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
          .append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
          .append("left join t_perm_admingroup_l al on (al.fid=a.fid and al.flocaleid = ?) ")
          .append("where ac.fenable = '1' ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ua", "fuserid");

        Object[] params = { localeName };

        // Admin-group rows are appended to the super-user rows; union needs both queries to list
        // the same columns in the same order, which they do.
        otherPermDs = otherPermDs.union(DB.queryDataSet(this.algoKey + "_userAdminDS", DBRoute.permission, sql.toString(), params));
      }

      // Text conversion runs before the three extra fields are added, because procText2 builds its
      // output only from the eleven columns it knows.
      otherPermDs = procText2(otherPermDs);
      if (otherPermDs != null) {
        // Adds null-valued starttime, endtime and dimtype so that this data set ends with the same
        // three columns, in the same order, as allPermDS has after its joins.
        otherPermDs = otherPermDs.addField("null", "starttime");
        otherPermDs = otherPermDs.addField("null", "endtime");
        otherPermDs = otherPermDs.addField("null", "dimtype");
      }
    }

    // With no permission rows, only the super-user and admin-group rows are returned. If there are
    // none of those either, a query with an always-false condition returns an empty data set
    // instead of null.
    if (allPermDS.isEmpty()) {
      return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
    }
    // Lookup that maps app ids to app and cloud for the current app and cloud filters; an empty
    // lookup ends the report the same way an empty permission set does.
    DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, this.algoKey);
    if (cloudAppEntityRelationDS.isEmpty()) {
      return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
    }

    // Dimension lookup keyed by dimid, supplying dimtypenum and dimtypename, which the permission
    // rows do not have.
    DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, this.algoKey);
    // The select list drops dimid and brings in the dimension columns; the later joins depend on
    // appid and entity still being present.
    allPermDS = allPermDS.join(dimInfoDS).on("dimid", "dimid")
      .select(new String[] { "includesubdim", "permtype", "permstatus", 
      "permstatustag", "funcpermitem", "userid", "dimtypenum", 
      "dimtypename", "entity", "appid", "starttime", "endtime" }).finish();

    // Each lookup data set is closed right after the join that uses it has been set up.
    dimInfoDS.close();

    // Replaces appid with the app and cloud columns from the lookup; appid is not kept after this
    // join.
    allPermDS = allPermDS.join(cloudAppEntityRelationDS).on("appid", "appid")
      .select(new String[] { "includesubdim", "permtype", "permstatus", "permstatustag", "funcpermitem", "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "starttime", "endtime" }).finish();

    cloudAppEntityRelationDS.close();

    DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
    // Keeps the same thirteen columns, so this join only decides which rows pair up with the
    // entities returned for the dim type and entity filter; it adds no columns.
    allPermDS = allPermDS.join(selDimTypeEntity).on("entity", "entity")
      .select(new String[] { "includesubdim", "permtype", "permstatus", "permstatustag", "funcpermitem", "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "starttime", "endtime" }).finish();

    selDimTypeEntity.close();

    // Every row gets the same dimtype: the name for selectDimType wrapped in single quotes, so
    // addField treats it as a string constant.
    allPermDS = allPermDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

    // Super-user and admin-group rows come first in the union; both sides now share the same
    // fourteen-column layout.
    if (otherPermDs != null) {
      allPermDS = otherPermDs.union(allPermDS);
    }

    // The shared helper does the final ordering and report-side filtering, with userid as the sort
    // field.
    return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, allPermDS, new String[] { "userid" });
  }

  /**
   * Reads ds row by row, closes it, and returns a new eleven-column data set in which the codes in
   * includesubdim, permtype and permstatus are replaced with localized text. Returns null for a
   * null input.
   */
  private DataSet procText(DataSet ds) {
    if (ds == null) {
      return null;
    }

    Algo algo = Algo.create("UserPermissionNewListDataRpt.procText");

    RowMeta rowMeta = ds.getRowMeta();
    // The output keeps ids, dates and permstatustag unchanged and drops permtype1 to permtype3,
    // whose names are merged into the permtype text.
    RowMeta newRowMeta = new RowMeta(new Field[] { rowMeta.getField("userid"), rowMeta.getField("dimid"), rowMeta.getField("includeSubDim"), rowMeta.getField("permType"), rowMeta.getField("funcpermitem"), rowMeta.getField("entity"), rowMeta.getField("appid"), rowMeta.getField("permstatus"), rowMeta.getField("permstatustag"), rowMeta.getField("starttime"), rowMeta.getField("endtime")
    });
    DataSetBuilder builder = algo.createDataSetBuilder(newRowMeta);

    // Labels are loaded once, before the loop, instead of once per row.
    String directDisFuncStr = directDisFunc();
    String disPermStr = disPerm();
    String yesStr = yes();
    String noStr = no();
    String bizRoleDisFuncStr = bizRoleDisFunc();
    String directFuncStr = directFunc();
    String hasPermStr = hasPerm();
    String roleStr = role();
    String bizRoleFuncStr = bizRoleFunc();
    String bizRoleStr = bizRole();
    String containRoleStr = containRole();
    String usrGrpStr = usrGrp();
    String assignStr = assign();

    while (ds.hasNext()) {
      Row row = ds.next();
      String includeSubDimStr = row.getString("includesubdim");
      // Only the string "1" means sub-dimensions are included; null, empty or any other value is
      // shown with the no label.
      if ("1".equals(includeSubDimStr))
        includeSubDimStr = yesStr;
      else {
        includeSubDimStr = noStr;
      }

      String permTypeStr = row.getString("permtype");
      String permType1Str = row.getString("permtype1");
      String permType2Str = row.getString("permtype2");
      String permType3Str = row.getString("permtype3");

      // The quotation marks are read again from the request language on every row.
      String leftQuotationMarkStr = getLeftQuotationMark();
      String rightQuotationMarkStr = getRightQuotationMark();

      if (PERMTYPE_DIRECTFUNC.equals(permTypeStr)) {
        permTypeStr = directFuncStr;
      }
      else if (PERMTYPE_ROLE.equals(permTypeStr)) {
        // Code 2 becomes the role label followed by the quoted role name; for example, role R1
        // gives <role label>“R1”.
        String roleName = permType1Str;
        permTypeStr = new StringBuilder(128).append(roleStr).append(leftQuotationMarkStr).append(roleName).append(rightQuotationMarkStr).toString();
      }
      else if (PERMTYPE_BIZROLE.equals(permTypeStr)) {
        // Code 3 shows the business role and then its contained role; for example, names B1 and R1
        // give <bizRole label>“B1” <containRole label>“R1”, where the space comes from
        // containRole.
        String bizRoleName = permType1Str;
        String roleName = permType2Str;
        permTypeStr = new StringBuilder(128).append(bizRoleStr).append(leftQuotationMarkStr).append(bizRoleName).append(rightQuotationMarkStr).append(containRoleStr).append(leftQuotationMarkStr).append(roleName).append(rightQuotationMarkStr).toString();
      }
      else if (PERMTYPE_USERGRP_ROLE.equals(permTypeStr)) {
        // Code 4 shows the group name and then the role name, joined by the assign label:
        // <usrGrp>“G1”<assign><role>“R1”.
        String userGroupName = permType1Str;
        String roleName = permType2Str;
        permTypeStr = usrGrpStr + leftQuotationMarkStr + userGroupName + rightQuotationMarkStr + assignStr + roleStr + leftQuotationMarkStr + roleName + rightQuotationMarkStr;
      }
      else if (PERMTYPE_USRGRP_BIZROLE.equals(permTypeStr)) {
        // Code 5 chains all three names in order: group, business role, contained role.
        String userGroupName = permType1Str;
        String bizRoleName = permType2Str;
        String roleName = permType3Str;
        permTypeStr = new StringBuilder(256).append(usrGrpStr).append(leftQuotationMarkStr).append(userGroupName).append(rightQuotationMarkStr).append(assignStr).append(bizRoleStr).append(leftQuotationMarkStr).append(bizRoleName).append(rightQuotationMarkStr).append(containRoleStr).append(leftQuotationMarkStr).append(roleName).append(rightQuotationMarkStr).toString();
      }
      else if (PERMTYPE_DIRECTDISFUNC.equals(permTypeStr)) {
        permTypeStr = directDisFuncStr;
      }
      else if (PERMTYPE_BIZROLEDISFUNC.equals(permTypeStr)) {
        // The disable and supplementary-grant texts (codes 7 to 10) put a fixed label after the
        // last quoted business-role name instead of another name.
        permTypeStr = new StringBuilder(128).append(bizRoleStr).append(leftQuotationMarkStr).append(permType1Str).append(rightQuotationMarkStr).append(bizRoleDisFuncStr).toString();
      }
      else if (PERMTYPE_USRGRP_BIZROLE_DISFUNC.equals(permTypeStr)) {
        permTypeStr = new StringBuilder(256).append(usrGrpStr).append(leftQuotationMarkStr).append(permType1Str).append(rightQuotationMarkStr).append(assignStr).append(bizRoleStr).append(leftQuotationMarkStr).append(permType2Str).append(rightQuotationMarkStr).append(bizRoleDisFunc()).toString();
      }
      else if (PERMTYPE_BIZROLEFUNC.equals(permTypeStr)) {
        permTypeStr = new StringBuilder(128).append(bizRoleStr).append(leftQuotationMarkStr).append(permType1Str).append(rightQuotationMarkStr).append(bizRoleFuncStr).toString();
      }
      else if (PERMTYPE_USERGRP_BIZROLEFUNC.equals(permTypeStr)) {
        permTypeStr = new StringBuilder(256).append(usrGrpStr).append(leftQuotationMarkStr).append(permType1Str).append(rightQuotationMarkStr).append(assignStr).append(bizRoleStr).append(leftQuotationMarkStr).append(permType2Str).append(rightQuotationMarkStr).append(bizRoleFuncStr).toString();
      }

      // Any permtype code not matched above, and any status other than 1 or 2, reaches the builder
      // unchanged.
      String permStatusStr = row.getString("permstatus");
      if (PERMSTATUS_DISPERM.equals(permStatusStr))
        permStatusStr = disPermStr;
      else if (PERMSTATUS_HASPERM.equals(permStatusStr)) {
        permStatusStr = hasPermStr;
      }

      // Values are appended in newRowMeta order, so changing one of the two lists without the
      // other shifts the columns.
      builder.append(new Object[] { row.get("userid"), row.get("dimid"), includeSubDimStr, permTypeStr, row.get("funcpermitem"), row.get("entity"), row.get("appid"), permStatusStr, row.get("permstatustag"), row.get("starttime"), row.get("endtime") });
    }

    // The input is closed once fully read, so callers must use the returned data set, as query
    // does by reassigning allPermDS.
    ds.close();
    return builder.build();
  }

  /**
   * Same pattern for super-user and admin-group rows: eleven columns in the final report order,
   * permtype1 merged into permtype and dropped, the input closed after reading, and null in giving
   * null out.
   */
  private DataSet procText2(DataSet ds)
  {
    if (ds == null) {
      return null;
    }

    Algo algo = Algo.create("UserPermissionNewListDataRpt.procText2");
    RowMeta rowMeta = ds.getRowMeta();

    RowMeta newRowMeta = new RowMeta(new Field[] { rowMeta.getField("includesubdim"), rowMeta.getField("permtype"), rowMeta.getField("permstatus"), rowMeta.getField("permstatustag"), rowMeta.getField("funcpermitem"), rowMeta.getField("userid"), rowMeta.getField("dimtypenum"), rowMeta.getField("dimtypename"), rowMeta.getField("entity"), rowMeta.getField("app"), rowMeta.getField("cloud")
    });

    DataSetBuilder builder = algo.createDataSetBuilder(newRowMeta);

    String superUserStr = superUser();
    String adminGroupStr = adminGroup();

    while (ds.hasNext()) {
      Row row = ds.next();
      String permTypeStr = row.getString("permtype");
      String permType1Str = row.getString("permtype1");

      String leftQuotationMarkStr = getLeftQuotationMark();
      String rightQuotationMarkStr = getRightQuotationMark();
      // Code 11 becomes the full-function-user label, and code 12 becomes the admin-group label
      // plus the quoted group name, as in <adminGroup label>“AG1”.
      if (PERMTYPE_SUPERUSER.equals(permTypeStr)) {
        permTypeStr = superUserStr;
      }
      else if (PERMTYPE_ADMINGROUP.equals(permTypeStr)) {
        String adminGroupName = permType1Str;
        permTypeStr = new StringBuilder(128).append(adminGroupStr).append(leftQuotationMarkStr).append(adminGroupName).append(rightQuotationMarkStr).toString();
      }

      // The order matches newRowMeta and the select lists used for allPermDS, which keeps the
      // final union aligned.
      builder.append(new Object[] { row.get("includesubdim"), permTypeStr, row.get("permstatus"), row.get("permstatustag"), row.get("funcpermitem"), row.get("userid"), row.get("dimtypenum"), row.get("dimtypename"), row.get("entity"), row.get("app"), row.get("cloud") });
    }

    ds.close();
    return builder.build();
  }
}
