/*
 * Runs scripted sessions of the perm_superusercard form and checks the printed output, the listed
 * user numbers, the rows in t_perm_superuser and t_perm_log, and FormConfigFactory.RESET_USERS.
 * Every test starts from the data set up by PermTestBase, with user 10 as the current user unless
 * the test changes it. Each form call is a separate session, so a check that follows a form call
 * sees the tables as that session left them.
 */
package kd.bos.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.util.PermCommonUtil;

class SuperUserCardTest extends PermTestBase {
    /**
     * NO_RIGHT is the exact refusal line the form prints. LOG joins five log columns with | so
     * that one() can compare a whole log row as a single string; one() reads only the first row.
     */
    private static final String CARD = "perm_superusercard", NO_RIGHT = "[tip] 没有操作权限。";
    private static final String LOG = "select fopname || '|' || fopdesc || '|' || fobjnum || '|' || fappid || '|' || fuserid from t_perm_log";

    @Test
    void listShowsFullFunctionUsersByShortPinyin() {
        String out = form(CARD, "show");
        assertTrue(out.startsWith("[open] perm_superusercard"), out);
        assertEquals(List.of("sunqi", "wangwu", "zhangsan"), listed(out));
    }

    @Test
    void searchMatchesAnyFieldAndEmptyTextListsAll() {
        // The text "zhang" matches a user number and "王" matches a Chinese name. A bare "search"
        // clears the filter and lists all three users again.
        assertEquals(List.of("zhangsan"), listed(form(CARD, "search zhang", "show")));
        assertEquals(List.of("wangwu"), listed(form(CARD, "search 王", "show")));
        assertEquals(List.of("sunqi", "wangwu", "zhangsan"), listed(form(CARD, "search zhang", "search", "show")));
    }

    @Test
    void searchSkipsDesensitizedAndEncryptedFields() {
        // Both texts must list nobody.
        assertEquals(List.of(), listed(form(CARD, "search 13800000011", "show")));
        assertEquals(List.of(), listed(form(CARD, "search zs@mail", "show")));
    }

    @Test
    void addSavesUserWithLogAndRightsNotice() {
        String out = form(CARD, "click usercard_add", "f7 user", "set user 12", "click btnsave", "show");
        // The F7 list offers users 10, 12 and 17 only; users 11, 13 and 15, who are already
        // listed, are not offered.
        assertTrue(out.contains("id\tnumber\tname\n10\tadmin\t管理员\n12\tlisi\t李四\n17\twujiu\t吴九\n3 rows"), out);
        // The child form perm_superuser closes before the success message is printed.
        assertTrue(out.contains("[close] perm_superuser\n[success] “全功能用户”添加成功。"), out);
        assertEquals(List.of("sunqi", "lisi", "wangwu", "zhangsan"), listed(out));
        assertEquals("1", one("select count(*) from t_perm_superuser where fuserid = 12"));
        // The columns are operation name, description, object number, app id and operating user
        // (10).
        assertEquals("添加全功能用户|全功能用户：李四，添加成功。|lisi|0XWTKVOQW+ML|10", one(LOG));
        // Only the added user, 12, is queued for the rights notice.
        assertEquals(Set.of(12L), FormConfigFactory.RESET_USERS);
    }

    @Test
    void searchFilterIsKeptAfterAdd() {
        String out = form(CARD, "search wu", "click usercard_add", "set user 17", "click btnsave", "show");
        // The filter "wu" is still applied after the child form closes, so the new user wujiu
        // appears next to wangwu, while sunqi and zhangsan stay hidden.
        assertEquals(List.of("wujiu", "wangwu"), listed(out));
        assertEquals(List.of("sunqi", "wujiu", "wangwu", "zhangsan"), listed(form(CARD, "search", "show")));
    }

    @Test
    void deleteRemovesSelectedUserWithLogAndRightsNotice() {
        // Selection is 0-based: in the list sunqi, wangwu, zhangsan, "select 1" picks wangwu, user
        // 13.
        String out = form(CARD, "select 1", "click del_superuser", "show");
        assertTrue(out.contains("[success] “全功能用户”删除成功。"), out);
        assertEquals(List.of("sunqi", "zhangsan"), listed(out));
        assertEquals("11,15", one("select listagg(fuserid, ',') within group (order by fuserid) from t_perm_superuser"));
        assertEquals("删除全功能用户|全功能用户：王五，删除成功。|wangwu|0XWTKVOQW+ML|10", one(LOG));
        assertEquals(Set.of(13L), FormConfigFactory.RESET_USERS);
        // In a new session the list is sunqi, zhangsan. The first delete removes zhangsan (user
        // 11), leaving sunqi alone. The second "select 1" then points past the only row, so the
        // second delete removes nothing and user 15 remains.
        assertEquals(List.of("sunqi"), listed(form(CARD, "select 1", "click del_superuser", "select 1", "click del_superuser", "show")));
        assertEquals("15", one("select listagg(fuserid, ',') within group (order by fuserid) from t_perm_superuser"));
    }

    @Test
    void pageOpensOnlyForMembersOfEnabledAdminSchemes() {
        for (long user : new long[] {11, 17}) {
            RequestContext.set(user, Lang.zh_CN);
            // The whole output must equal the cancel line, so "show" prints nothing after the form
            // is refused.
            assertEquals("[cancel] 只有管理员才能打开全功能用户页面。\n", form(CARD, "show"));
        }
        RequestContext.set(12, Lang.zh_CN);
        // User 12 opens the form with no commands at all.
        assertTrue(form(CARD).startsWith("[open] perm_superusercard"));
    }

    @Test
    void addNeedsSuperAdminTypeOrAddPermission() {
        RequestContext.set(12, Lang.zh_CN);
        String out = form(CARD, "click usercard_add");
        // Without the item, user 12 gets the tip and the child form does not open.
        assertTrue(out.contains(NO_RIGHT) && !out.contains("[open] perm_superuser\n"), out);
        // Item 47156aff000000ac is the one ITEMS shows as "new"; granting it lets btn_new open the
        // child form.
        sql("insert into t_perm_userpermdetail (fuserid, fbizappid, fentitytypeid, fpermitemid) values (12, '0XWTKVOQW+ML', 'perm_superusercard', '47156aff000000ac')");
        assertTrue(form(CARD, "click btn_new").contains("[open] perm_superuser\n"));
        RequestContext.set(10, Lang.zh_CN);
        sql("delete from t_perm_userpermdetail where fuserid = 10");
        // User 10 still opens the child form after losing every row in t_perm_userpermdetail.
        assertTrue(form(CARD, "click usercard_add").contains("[open] perm_superuser\n"));
    }

    @Test
    void deleteNeedsSuperAdminTypeAndDeletePermission() {
        sql("insert into t_perm_userpermdetail (fuserid, fbizappid, fentitytypeid, fpermitemid) values (12, '0XWTKVOQW+ML', 'perm_superusercard', '4715e1f1000000ac')");
        RequestContext.set(12, Lang.zh_CN);
        // User 12 holds the delete item ("delete" in ITEMS) on this form but is still refused, so
        // the item alone is not enough.
        String out = form(CARD, "select 0", "click del_superuser", "show");
        assertTrue(out.contains(NO_RIGHT), out);
        assertEquals(List.of("sunqi", "wangwu", "zhangsan"), listed(out));
        RequestContext.set(10, Lang.zh_CN);
        // User 10 without any detail rows is refused too; after both refusals the table still has
        // all three users.
        sql("delete from t_perm_userpermdetail where fuserid = 10");
        out = form(CARD, "select 0", "click del_superuser", "show");
        assertTrue(out.contains(NO_RIGHT), out);
        assertEquals(List.of("sunqi", "wangwu", "zhangsan"), listed(out));
        assertEquals("3", one("select count(*) from t_perm_superuser"));
    }

    @Test
    void saveRefusesEmptyUserAndUserAlreadyListed() {
        // The ! line adds a row for user 12 straight into the table, and its caches are cleared
        // before "set user 12" is read. The second save therefore finds 12 already listed.
        String out = form(CARD, "click usercard_add", "click btnsave", "!insert into t_perm_superuser values ('SU9', 12)",
                "set user 12", "click btnsave");
        assertTrue(out.contains("> click btnsave\n[error] 请输入用户信息。\n"), out);
        assertTrue(out.contains("> click btnsave\n[tip] “李四”已存在。\n"), out);
        assertFalse(out.contains("[success]"), out);
        // Neither save wrote anything: user 12 has only the inserted row, and the log is empty.
        assertEquals("1", one("select count(*) from t_perm_superuser where fuserid = 12"));
        assertEquals("0", one("select count(*) from t_perm_log"));
    }

    @Test
    void rightsNoticeFollowsParameterOnceCachesAreCleared() {
        assertTrue(PermCommonUtil.isEnableAuthorityChangeNotice());
        // This goes through DB.execute rather than sql(), so no cache is cleared at this point.
        // The save still adds the user, yet RESET_USERS stays empty, which shows the value '0' is
        // the one that is read.
        DB.execute(DBRoute.permission, "update t_perm_param set fvalue = '0' where fkey = 'enableauthoritychangenotice'");
        form(CARD, "click usercard_add", "set user 12", "click btnsave");
        assertEquals("1", one("select count(*) from t_perm_superuser where fuserid = 12"));
        assertEquals(Set.of(), FormConfigFactory.RESET_USERS);
    }
}
