/*
 * Gives each JUnit test a new permission database and adds helpers to change data, read one value,
 * run a report, or replay form commands and capture what they print. freshDb sets the database URL
 * and data-file properties, then calls DB.shutdown, clears every cache and RESET_USERS, and makes
 * user 10 the current request user. Each helper that writes data clears every CacheMrg cache
 * afterwards, so later reads do not come from caches filled before the change.
 */
package kd.bos.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.lang.Lang;
import kd.bos.launcher.FormHost;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.CacheMrg;

/** Each test gets a fresh in-memory database loaded with perm-test-data.sql, user 10 and empty caches. */
abstract class PermTestBase {
    /**
     * Counter that gives each test its own database name (t1, t2, ...). DB_CLOSE_DELAY=-1 keeps an
     * H2 in-memory database alive after its connections close, so reusing a name would show the
     * previous test's rows.
     */
    private static int n;
    /**
     * Short words that report() prints in place of permission item ids, e.g. 4715e1f1000000ac
     * prints as "delete"; an id not listed here prints unchanged.
     */
    private static final Map<String, String> ITEMS = Map.of("47150e89000000ac", "view", "47156aff000000ac", "new",
            "4715a0df000000ac", "modify", "4715e1f1000000ac", "delete", "39S84S7P7DKO", "prop");

    @BeforeEach
    void freshDb() throws Exception {
        // The pre-increment means the first test uses t1. MODE=Oracle is H2's Oracle compatibility
        // mode, and DATABASE_TO_LOWER stores unquoted identifiers in lower case.
        System.setProperty("perm.db.url", "jdbc:h2:mem:t" + ++n + ";MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        // Going through a URI and Paths.get works only while the resource is a plain file on disk.
        System.setProperty("perm.data", Paths.get(PermTestBase.class.getResource("/perm-test-data.sql").toURI()).toString());
        DB.shutdown();
        // Caches, the reset-user set and the request user are all reset, so nothing carries over
        // from the previous test.
        CacheMrg.clearAllCache();
        FormConfigFactory.RESET_USERS.clear();
        RequestContext.set(10L, Lang.zh_CN);
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
        CacheMrg.clearAllCache();
    }

    static void param(String key, String value) {
        sql("update t_perm_param set fvalue = ? where fkey = ?", value, key);
    }

    static String one(String sql) {
        // Returns the first column of the first row as a string, or null when there are no rows;
        // any further rows are ignored.
        return DB.query(DBRoute.permission, sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The report's rows as the given columns joined by |, permission item ids shown by number. */
    static List<String> report(String formId, ReportQueryParam p, String cols, String... filters) throws Throwable {
        // Each filter is "key=value". Only the text up to a second '=' becomes the value, a filter
        // without '=' throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
        // value.
        Map<String, String> values = new LinkedHashMap<>();
        for (String f : filters) {
            values.put(f.split("=")[0], f.split("=")[1]);
        }
        List<String> rows = new ArrayList<>();
        for (Row r : Launcher.queryReport(formId, values, p)) {
            StringJoiner j = new StringJoiner("|");
            for (String c : cols.split(",")) {
                // With cols "item,user", a row whose item is 47156aff000000ac and whose user is
                // null becomes "new|".
                j.add(r.get(c) == null ? "" : ITEMS.getOrDefault(r.get(c).toString(), r.get(c).toString()));
            }
            rows.add(j.toString());
        }
        return rows;
    }

    static List<String> report(String formId, String cols, String... filters) throws Throwable {
        return report(formId, new ReportQueryParam(), cols, filters);
    }

    static void same(List<String> actual, String... expected) {
        // Works on copies, so the caller's list is not reordered. Duplicates still count, so
        // ["a","a"] does not equal "a".
        List<String> a = new ArrayList<>(actual), e = new ArrayList<>(List.of(expected));
        Collections.sort(a);
        Collections.sort(e);
        assertEquals(e, a);
    }

    /** Plays the form commands (a line starting with ! runs as SQL first) and returns what was printed. */
    static String form(String formId, String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream is opened with autoflush and UTF-8, which is the encoding used to decode buf
        // at the end, so Chinese text compares as written.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // Only readLine is wrapped. Every consecutive line starting with ! runs through sql(),
            // which also clears caches, at the moment the form asks for its next line, and the
            // form never sees these lines.
            FormHost.run(formId, new BufferedReader(new StringReader(String.join("\n", lines))) {
                @Override
                public String readLine() throws IOException {
                    String l = super.readLine();
                    for (; l != null && l.startsWith("!"); l = super.readLine()) {
                        sql(l.substring(1));
                    }
                    return l;
                }
            });
        } finally {
            // Restored in finally, so a failing form still gives System.out back to later tests.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** User numbers of the entry rows in the last "show". */
    static List<String> listed(String out) {
        List<String> numbers = new ArrayList<>();
        // Scanning starts at the last line beginning with "row\t". If there is none, lastIndexOf
        // gives -1 and scanning starts at the top of the output.
        for (String l : out.substring(out.lastIndexOf("\nrow\t") + 1).split("\n")) {
            // An entry row is a row index, optionally followed by *, then a tab; its last
            // tab-separated field is taken as the user number. For
            // "row\tnumber\n0\tsunqi\n1*\twangwu\n3 rows" the result is [sunqi, wangwu]: "3 rows"
            // has no tab, so the scan stops there.
            if (l.matches("\\d+\\*?\t.*")) {
                numbers.add(l.substring(l.lastIndexOf('\t') + 1));
            } else if (!l.startsWith("row\t")) {
                break;
            }
        }
        return numbers;
    }
}
