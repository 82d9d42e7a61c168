/*
 * Checks the permission reports end to end on shared fixture data of users, roles, business roles,
 * user groups and the HQ and EAST dimensions. Expected rows are written as the requested columns
 * joined by |, assembled from shared fragments. Several tests flip permission parameters such as
 * enableroledatarulenewmodel, enableolddatarule and enablesinglebizrole, or alter tables with sql,
 * mid-test to show how the reports switch between data-rule models and react to changed data.
 */
package kd.bos.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;

class PermReportTest extends PermTestBase {
    /**
     * Report form ids passed to report.
     */
    private static final String BIZ = "bizrole_perm_report", OP = "perm_operationrule_report", DR = "perm_datarule_report",
            FP = "perm_fieldperm_report", OV = "perm_userpermoverview_report", UP = "userspermreport";
    /**
     * Permission-source labels reused across expected rows.
     */
    private static final String R01 = "通用角色——“总账会计”", BR1R01 = "业务角色——“财务主管” 包含的通用角色——“总账会计”",
            GRP_R03 = "用户组——“财务组”分配的通用角色——“审核岗”", GRP_BR2 = "用户组——“应付组”分配的业务角色——“应付主管” 包含的通用角色——“应付专员”";

    /**
     * Concatenates arrays of expected rows in argument order.
     */
    private static String[] all(String[]... parts) {
        return Stream.of(parts).flatMap(Stream::of).toArray(String[]::new);
    }

    /**
     * Each BIZ expected row has one |-separated value per column here, in this order.
     */
    private static final String BIZ_COLS = "number,dimtypenum,includesubdim,app,entity,funcpermitem,permstatus,ctrlfield,ctrlmode,fieldscheme,propkey,datarulename,permtype";
    private static final String[] BIZ_BR1 = {"BR1|HQ|是|总账|gl_voucher|view|有权||||||" + R01, "BR1|HQ|是|总账|gl_voucher|new|有权||||||" + R01,
        "BR1|HQ|是|总账|gl_voucher||有权|billno|禁止查看||||" + R01, "BR1|HQ|是|总账|gl_voucher||有权||禁止查看|金额方案|||" + R01,
        "BR1|HQ|是|总账|gl_voucher||有权|||||总公司凭证|" + R01, "BR1|HQ|是|总账|gl_voucher||有权||||gl_voucher,org|组织字段规则|" + R01,
        "BR1|HQ|是|总账|gl_voucher|modify|有权||||||补充权限", "BR1|HQ|是|总账|gl_voucher|new|禁用||||||禁用权限"};
    private static final String[] BIZ_BR2 = {"BR2|EAST|否|应付|ap_finapbill|modify|有权||||||通用角色——“应付专员”",
        "BR2|EAST|否|应付|ap_finapbill||有权|billno|禁止编辑||||通用角色——“应付专员”", "BR2|EAST|否|应付|ap_finapbill||有权|||||华东应付单|通用角色——“应付专员”"};

    @Test
    void bizRoleReportListsInheritedExtraAndDisabledPermissions() throws Throwable {
        // BR1 contributes function, field, scheme, data-rule, property-rule, extra and disabled
        // rows; BR2 only role-granted ones.
        same(report(BIZ, BIZ_COLS), all(BIZ_BR1, BIZ_BR2));
        // 11 rows: eight for BR1 plus three for BR2, all in one cloud and the org dimension.
        assertEquals(Collections.nCopies(11, "财务云|组织"), report(BIZ, "cloud,dimtype"));
    }

    @Test
    void emptySelectionTakesAllAndChosenListNarrows() throws Throwable {
        // Picking BR2 keeps its three rows, entity gl_voucher keeps BR1's eight, and adding org
        // 101 to BR1,BR2 keeps only BR2's.
        same(report(BIZ, BIZ_COLS, "selectbizrole=BR2"), BIZ_BR2);
        same(report(BIZ, BIZ_COLS, "mulentityfilter=gl_voucher"), BIZ_BR1);
        same(report(BIZ, BIZ_COLS, "selectbizrole=BR1,BR2", "mulorgfilter=101"), BIZ_BR2);
    }

    @Test
    void bizRoleDataRulesFollowTheDataRuleModel() throws Throwable {
        String cols = "number,datarulepermitem,propkey,datarule";
        // Rows ending in | have no datarule and are dropped; the role-rule model yields rule1, the
        // property rule rule4 and rule2.
        same(report(BIZ, cols).stream().filter(r -> !r.endsWith("|")).toList(), "BR1|view||rule1", "BR1|prop|gl_voucher,org|rule4", "BR2|modify||rule2");
        // Turning the role-rule model off switches to rule sets, leaving only rule2 under item
        // new.
        param("enableroledatarulenewmodel", "0");
        same(report(BIZ, cols).stream().filter(r -> !r.endsWith("|")).toList(), "BR2|new||rule2");
        // The old model then takes precedence over both, listing only old1 under view.
        param("enableolddatarule", "1");
        same(report(BIZ, cols).stream().filter(r -> !r.endsWith("|")).toList(), "BR1|view||old1");
    }

    // perm_operationrule_report
    private static final String OP_COLS = "cloud,app,entity,oprulename,operation,operationkey,enable,ispreset,ispublic,director,exceptuser,exceptusrgrp,exceptrole";
    private static final String OP_PUB = "财务云|总账|gl_voucher|保存规则|保存|save|否|否|是||||", OP_AUDIT = "财务云|总账|gl_voucher|凭证审核|审核|audit|是|是|否|"
            + "管理员（总公司、华东公司）|吴九（wujiu）|财务组（UG01）|审核岗（R003）";
    private static final String[] OP_OFF = {"财务云|应付|ap_finapbill|保存规则|保存|save|否|否|是||||", "财务云|总账|ap_finapbill|保存规则|保存|save|否|否|是||||",
        OP_PUB, "财务云|应付|ap_finapbill|应付审核|审核|audit|否|否|否|吴九（华东公司）|||"};

    @Test
    void operationRuleReportDropsMissingOperationsOrFieldsAndSpreadsPublicRules() throws Throwable {
        same(report(OP, OP_COLS), all(OP_OFF, new String[] {OP_AUDIT}));
        // The oprule column carries the rule's filter JSON with plain quotes.
        assertTrue(report(OP, "operationkey,oprule").contains("audit|{\"filterRow\":[{\"fieldName\":\"billno\"}]}"));
    }

    @Test
    void operationRuleEnableStatusAndEntityFilter() throws Throwable {
        // enablestatus 1 keeps the enabled audit rule, 2 keeps the four disabled ones.
        same(report(OP, OP_COLS, "enablestatus=1"), OP_AUDIT);
        same(report(OP, OP_COLS, "enablestatus=2"), OP_OFF);
        // An entity filter keeps only gl_voucher rules, public and specific.
        same(report(OP, OP_COLS, "entityfilter=gl_voucher"), OP_PUB, OP_AUDIT);
    }

    // perm_datarule_report
    private static final String DR_COLS = "userid,dimtypenum,includesubdim,permtype,entity,app,datarulepermitem,propkey,datarulename,datarule";
    private static final String DR_R01 = "业务角色——“财务主管”包含的通用角色——“总账会计”";
    private static final String[] DR_VIEW = {"12|HQ|是|直接授权|gl_voucher|总账|view||总公司凭证|rule1", "12|HQ|是|" + R01 + "|gl_voucher|总账|view||总公司凭证|rule1",
        "17|HQ|是|" + DR_R01 + "|gl_voucher|总账|view||总公司凭证|rule1"};
    private static final String[] DR_PROP = {"12|HQ|是|直接授权|gl_voucher|总账|prop|gl_voucher,org|组织字段规则|rule4",
        "12|HQ|是|" + R01 + "|gl_voucher|总账|prop|gl_voucher,org|组织字段规则|rule4", "17|HQ|是|" + DR_R01 + "|gl_voucher|总账|prop|gl_voucher,org|组织字段规则|rule4"};
    private static final String DR_GRP = "13|EAST|否|用户组——“应付组”分配的业务角色——“应付主管”包含的通用角色——“应付专员”|ap_finapbill|应付|";

    @Test
    void dataRuleReportListsDirectRoleAndPropertyRules() throws Throwable {
        // Seven rows: three view, three property and one group row, matching the seven cloud pairs
        // below.
        same(report(DR, DR_COLS), all(DR_VIEW, DR_PROP, new String[] {DR_GRP + "modify||华东应付单|rule2"}));
        assertEquals(Collections.nCopies(7, "财务云|组织"), report(DR, "cloud,dimtype"));
    }

    @Test
    void dataRuleOldModelAndRoleRuleSets() throws Throwable {
        param("enableroledatarulenewmodel", "0");
        // Under rule sets only the direct view and property rows remain, plus the group's rule2
        // under item new.
        same(report(DR, DR_COLS), DR_VIEW[0], DR_PROP[0], DR_GRP + "new||华东应付单|rule2");
        param("enableolddatarule", "1");
        // The old model lists old1 under view for the direct and role-based sources.
        same(report(DR, DR_COLS), "17|EAST|否|直接授权|gl_voucher|总账|view|||old1", "12|HQ|是|" + R01 + "|gl_voucher|总账|view|||old1",
                "17|HQ|是|" + DR_R01 + "|gl_voucher|总账|view|||old1");
        sql("insert into t_perm_roledataperm (froleid, fdatapermid) values ('R02', 'DPE1'), ('R03', 'DPE1')");
        sql("delete from t_perm_role_l");
        // After DPE1 is linked to two more roles and role translations are removed, six rows come
        // out with userids ascending.
        assertEquals(List.of("12", "12", "13", "17", "17", "17"), report(DR, new ReportQueryParam(), "userid"));
    }

    @Test
    void dataRuleViewAndNewOrEditItemChecks() throws Throwable {
        // Item 47150e89000000ac keeps only the view rows.
        same(report(DR, DR_COLS, "mulpermitemfilter=47150e89000000ac"), DR_VIEW);
        // Item 4715a0df000000ac brings the property rows and the group's modify row.
        same(report(DR, DR_COLS, "mulpermitemfilter=4715a0df000000ac"), all(DR_PROP, new String[] {DR_GRP + "modify||华东应付单|rule2"}));
        param("enableolddatarule", "1");
        // Under the old model only item 47150e89000000ac carries rules, so this item yields
        // nothing.
        assertEquals(List.of(), report(DR, "fid", "mulpermitemfilter=4715a0df000000ac"));
    }

    @Test
    void gridSortAndColumnFilter() throws Throwable {
        // Without sort info the report's default fields order userids ascending.
        assertEquals(List.of("12", "12", "12", "12", "13", "17", "17"), report(DR, "userid"));
        ReportQueryParam p = new ReportQueryParam();
        p.setSortInfo("userid desc");
        assertEquals(List.of("17", "17", "13", "12", "12", "12", "12"), report(DR, p, "userid"));
        // A column filter on userid 17 leaves just that user's view and property rows.
        p.getColumnFilters().put("userid", "17");
        same(report(DR, p, DR_COLS), DR_VIEW[2], DR_PROP[2]);
    }

    // perm_fieldperm_report
    private static final String FP_COLS = "userid,dimtypenum,includesubdim,permtype,entity,app,ctrlfield,ctrlmode,ctrlfieldtype,fieldscheme";
    private static final String[] FP_NO_EDIT = {"12|HQ|是|直接授权|ap_finapbill|应付|billno|禁止编辑||", "13|EAST|否|" + GRP_BR2 + "|ap_finapbill|应付|billno|禁止编辑||",
        "17|EAST|否|直接授权|ap_finapbill|应付|billno|禁止编辑||明细方案"};
    private static final String[] FP_NO_VIEW = {"12|HQ|是|" + R01 + "|gl_voucher|总账|billno|禁止查看||", "12|HQ|是|" + R01 + "|gl_voucher|总账||禁止查看|AmountField|金额方案",
        "17|HQ|是|" + BR1R01 + "|gl_voucher|总账|billno|禁止查看||", "17|HQ|是|" + BR1R01 + "|gl_voucher|总账||禁止查看|AmountField|金额方案"};

    @Test
    void fieldPermReportListsControlledFieldsButModeNone() throws Throwable {
        // Rows with control mode '0' never appear, matching the default mode filter.
        same(report(FP, FP_COLS), all(FP_NO_EDIT, FP_NO_VIEW));
    }

    @Test
    void fieldPermControlModeFilter() throws Throwable {
        // controlmode 20 keeps the no-edit rows and 10 the no-view rows.
        same(report(FP, FP_COLS, "controlmode=20"), FP_NO_EDIT);
        same(report(FP, FP_COLS, "controlmode=10"), FP_NO_VIEW);
    }

    // perm_userpermoverview_report
    private static final String OV_COLS = "userid,dimtypenum,includesubdim,permtype,funcperm,id4hyperlink,fieldperm,datarule";
    private static final String[] OV_17 = {"17|EAST|否|直接授权|直接授权|''|查看|", "17|EAST|否|" + GRP_R03 + "|审核岗|role_R03||",
        "17|HQ|是|业务角色——“财务主管”|财务主管|bizrole_BR1|查看|查看"}, OV_10 = {"10|||管理员分组授权——“超级管理员组”||||", "10|HQ|是|直接授权|直接授权|''||"};

    @Test
    void overviewReportListsEverySourceButUsersOneToThree() throws Throwable {
        // Users absent from the expected rows have no grant of any kind in the fixtures.
        same(report(OV, OV_COLS), all(OV_10, OV_17, new String[] {"11|||全功能用户||||", "12|||管理员分组授权——“财务管理员组”||||", "12|EAST|否|" + GRP_R03 + "|审核岗|role_R03||",
            "12|HQ|是|直接禁权|直接禁权|||", "12|HQ|是|直接授权|直接授权|''|查看|查看", "12|HQ|是|" + R01 + "|总账会计|role_R01|查看|查看",
            "13|||全功能用户||||", "13|EAST|否|用户组——“应付组”分配的业务角色——“应付主管”|应付主管|bizrole_BR2|查看|查看", "15|||全功能用户||||"}));
    }

    @Test
    void overviewUserFilterSuperUserAndAdminGroupRows() throws Throwable {
        // A user filter that includes a user with no rows adds nothing for that user.
        same(report(OV, OV_COLS, "userfilter=1,10,11,17"), all(OV_10, OV_17, new String[] {"11|||全功能用户||||"}));
    }

    // userspermreport
    private static final String UP_COLS = "userid,dimtypenum,includesubdim,permtype,permstatus,funcpermitem,entity,app";
    private static final String[] UP_SU = {"11| | |全功能用户| | | | ", "13| | |全功能用户| | | | ", "15| | |全功能用户| | | | "};
    private static final String[] UP_DIS = {"12|HQ|是|直接禁权|禁用|new|gl_voucher|总账", "17|HQ|是|业务角色——“财务主管”禁用权限|禁用|new|gl_voucher|总账"};
    private static final String[] UP_BIZ = {"17|HQ|是|业务角色——“财务主管”补充权限|有权|modify|gl_voucher|总账", "17|HQ|是|" + BR1R01 + "|有权|view|gl_voucher|总账",
        "17|HQ|是|" + BR1R01 + "|有权|new|gl_voucher|总账", "13|EAST|否|" + GRP_BR2 + "|有权|modify|ap_finapbill|应付"};
    private static final String[] UP_ADMIN = {"10|HQ|是|直接授权|有权|new|perm_superusercard|权限管理", "10|HQ|是|直接授权|有权|delete|perm_superusercard|权限管理"};
    private static final String[] UP_EAST = {"12|EAST|否|" + GRP_R03 + "|有权|view|gl_voucher|总账", "17|EAST|否|" + GRP_R03 + "|有权|view|gl_voucher|总账"};
    private static final String[] UP_12 = {"12|HQ|是|" + R01 + "|有权|view|gl_voucher|总账", "12|HQ|是|" + R01 + "|有权|new|gl_voucher|总账",
        "12|HQ|是|直接授权|有权|view|gl_voucher|总账"};

    @Test
    void detailReportListsGrantedAndDisabledPermissions() throws Throwable {
        // A permission row added for BR2 shows up as an extra row for group member 13.
        sql("insert into t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) values ('BR2', 'APAPP', 'ap_finapbill', '47150e89000000ac')");
        String[] grpBr2Extra = {"13|EAST|否|用户组——“应付组”分配的业务角色——“应付主管”补充权限|有权|view|ap_finapbill|应付"};
        same(report(UP, UP_COLS), all(UP_SU, UP_DIS, UP_BIZ, UP_ADMIN, UP_EAST, UP_12, grpBr2Extra));
        // With business-role translations deleted the same labels appear, taken from base names.
        sql("delete from t_perm_bizrole_l");
        same(report(UP, UP_COLS), all(UP_SU, UP_DIS, UP_BIZ, UP_ADMIN, UP_EAST, UP_12, grpBr2Extra));
    }

    @Test
    void detailStatusSingleBizRoleAndAdminGroupRows() throws Throwable {
        // permstatus 1 keeps granted rows with superusers and admins; 2 keeps only disabled ones.
        same(report(UP, UP_COLS, "permstatus=1"), all(UP_SU, UP_BIZ, UP_ADMIN, UP_EAST, UP_12));
        same(report(UP, UP_COLS, "permstatus=2"), UP_DIS);
        // Filtering users 12 and 17 also brings user 12's admin-group row and drops superusers.
        same(report(UP, UP_COLS, "muluserfilter=12,17"), all(UP_DIS, UP_EAST, UP_12, new String[] {UP_BIZ[0], UP_BIZ[1], UP_BIZ[2], "12| | |管理员分组授权——“财务管理员组”| | | | "}));
        param("enablesinglebizrole", "1");
        // With a single business role enabled, only superusers, business-role rows and BR1's
        // disabled row remain.
        same(report(UP, UP_COLS), all(UP_SU, UP_BIZ, new String[] {UP_DIS[1]}));
    }

    @Test
    void cloudWithoutAppTakesTheCloudsApps() throws Throwable {
        // A cloud without an app takes its apps, here only the permission-management rows beside
        // superusers.
        same(report(UP, UP_COLS, "mulcloudfilter=SYSCLOUD"), all(UP_SU, UP_ADMIN));
        // An explicit app overrides the cloud, leaving the group's modify row on ap_finapbill.
        same(report(UP, UP_COLS, "mulcloudfilter=FICLOUD", "mulappfilter=APAPP"), all(UP_SU, new String[] {UP_BIZ[3]}));
        assertEquals(List.of(), report(OP, "entity", "cloudfilter=SYSCLOUD"));
    }

    @Test
    void orgDimensionTakesOrgsOtherDimensionTakesOneDim() throws Throwable {
        String cols = UP_COLS + ",dimtypename,dimtype";
        // A non-org dimension narrows by dim 200 and ignores mulorgfilter.
        same(report(UP, cols, "dimtype=bos_usergroup", "dim=200", "mulorgfilter=100", "muluserfilter=12"),
                "12|UG01|否|直接授权|有权|view|gl_report|总账|财务组|用户组", "12| | |管理员分组授权——“财务管理员组”| | | | | |");
        // dim 201 matches no grant, leaving only superuser rows.
        same(report(UP, UP_COLS, "dimtype=bos_usergroup", "dim=201"), UP_SU);
        // The org dimension uses mulorgfilter 101 and ignores dim 200.
        same(report(UP, UP_COLS, "mulorgfilter=101", "dim=200", "muluserfilter=12,17"), all(UP_EAST, new String[] {"12| | |管理员分组授权——“财务管理员组”| | | | "}));
        // The business-role report returns nothing for the user-group dimension.
        assertEquals(List.of(), report(BIZ, "fid", "dimtype=bos_usergroup"));
    }
}
