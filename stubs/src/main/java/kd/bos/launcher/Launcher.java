// Stand-in for the host's part for a user: opens a form and fires its events, or runs a report and prints its rows.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Launcher {
    public static final long DEFAULT_USER = 10L;

    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.out.println("usage: report <reportFormId> [key=value ...] [--sort \"COLUMN[ desc]\"] [--where COLUMN=VALUE ...]"
                    + " | form <formId>; options --user ID, --lang zh_CN, --data FILE");
            return;
        }
        long user = DEFAULT_USER;
        Lang lang = Lang.zh_CN;
        List<String> data = new ArrayList<>();
        Map<String, String> values = new LinkedHashMap<>();
        ReportQueryParam param = new ReportQueryParam();
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--user")) {
                user = Long.parseLong(args[++i]);
            } else if (a.equals("--lang")) {
                lang = Lang.valueOf(args[++i]);
            } else if (a.equals("--data")) {
                data.add(args[++i]);
            } else if (a.equals("--sort")) {
                param.setSortInfo(args[++i]);
            } else if (a.equals("--where")) {
                String[] kv = args[++i].split("=", 2);
                param.getColumnFilters().put(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                String[] kv = a.split("=", 2);
                values.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        if (!data.isEmpty()) {
            System.setProperty("perm.data", String.join(",", data));
        }
        RequestContext.set(user, lang);
        if ("report".equals(args[0])) {
            runReport(args[1], values, param);
        } else if ("form".equals(args[0])) {
            FormHost.run(args[1], new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } else {
            System.out.println("unknown command: " + args[0]);
        }
    }

    static Properties loadForm(String formId) throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/forms/" + formId + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        }
    }

    /** Runs the report and prints its columns, rows and row count; a business error prints its message. */
    public static void runReport(String formId, Map<String, String> values, ReportQueryParam param) throws Throwable {
        DataSet ds;
        try {
            ds = queryReport(formId, values, param);
        } catch (KDBizException | IllegalArgumentException e) {
            System.out.println(e.getMessage());
            return;
        }
        System.out.println(String.join("\t", ds.getRowMeta().getFieldNames()));
        int count = 0;
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                line.append(i == 0 ? "" : "\t").append(row.get(i) == null ? "" : row.get(i));
            }
            System.out.println(line);
            count++;
        }
        System.out.println(count + " rows");
    }

    /** Opens the report form, fills its filter from the given values and the form's defaults and runs the plug-in's query. */
    public static DataSet queryReport(String formId, Map<String, String> values, ReportQueryParam param) throws Throwable {
        Properties form = loadForm(formId);
        if (form == null || form.getProperty("plugin") == null) {
            throw new IllegalArgumentException("unknown report form: " + formId);
        }
        values = new LinkedHashMap<>(values);
        FilterInfo filter = param.getFilter();
        for (String name : form.stringPropertyNames()) {
            if (!name.startsWith("filter.")) {
                continue;
            }
            String key = name.substring("filter.".length());
            String[] def = (form.getProperty(name) + "||||").split("\\|", -1);
            String value = values.containsKey(key) ? values.remove(key) : def[3];
            if (!"basedata".equals(def[1])) {
                filter.addFilterItem(key, value.isEmpty() ? null : value);
            } else if (!value.isEmpty()) {
                List<String> ids = Arrays.asList(value.split(","));
                DynamicObject[] objs = BusinessDataServiceHelper.load(def[2], "id,number,name",
                        new QFilter[] {new QFilter("id", "in", ids)});
                List<String> missing = new ArrayList<>(ids);
                for (DynamicObject obj : objs) {
                    missing.removeIf(id -> id.equals(String.valueOf(obj.getPkValue())));
                }
                if (!missing.isEmpty()) {
                    throw new IllegalArgumentException("no " + def[2] + " with id " + String.join(",", missing) + " for filter " + key);
                }
                DynamicObjectCollection col = new DynamicObjectCollection();
                col.addAll(Arrays.asList(objs));
                filter.addFilterItem(key, col);
            }
        }
        if (!values.isEmpty()) {
            throw new IllegalArgumentException("not a filter of " + formId + ": " + values.keySet());
        }
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(form.getProperty("plugin"))
                .getDeclaredConstructor().newInstance();
        return plugin.query(param, null);
    }
}
