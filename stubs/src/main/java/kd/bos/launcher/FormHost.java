// Stand-in for the host's form runtime: opens a form, fires its plug-in's events and plays the user's commands read line by line.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormHost {
    /** The form commands go to: the last modal child opened, else the form first opened; null once that is closed. */
    private static View current;

    public static void run(String formId, BufferedReader in) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(formId);
        current = open(param, null);
        try {
            String line;
            while (current != null && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("[error] " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void command(String line) {
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "show" -> current.show();
            case "click" -> current.click(arg);
            case "select" -> current.select(Integer.parseInt(arg));
            case "set" -> current.set(arg, words.length > 2 ? words[2] : "");
            case "f7" -> current.f7(arg);
            case "search" -> current.search(line.substring("search".length()).trim());
            case "close" -> current.close();
            default -> System.out.println("[error] unknown command: " + words[0]
                    + " (show, click KEY, select ROW, set FIELD VALUE, f7 FIELD, search TEXT, close)");
        }
    }

    /** Opens the form: initialize, registerListener, preOpenForm (a cancel prints its message, and no form opens), afterCreateNewData. */
    static View open(BaseShowParameter param, View parent) {
        View view;
        try {
            Properties def = Launcher.loadForm(param.getFormId());
            if (def == null || def.getProperty("plugin") == null) {
                System.out.println("[error] unknown form: " + param.getFormId());
                return null;
            }
            view = new View(def, param, parent);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        AbstractFormPlugin plugin = view.plugin;
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(view);
        plugin.preOpenForm(e);
        if (e.isCancel()) {
            System.out.println("[cancel] " + e.getCancelMessage());
            return null;
        }
        System.out.println("[open] " + param.getFormId());
        plugin.afterCreateNewData(new EventObject(view.model));
        return view;
    }

    static class View implements IFormView, IPageCache {
        private final BaseShowParameter param;
        private final View parent;
        /** Control key to its kind and argument as the form definition gives them. */
        private final Map<String, String[]> defs = new TreeMap<>();
        private final Map<String, Control> controls = new HashMap<>();
        private final Map<String, String> pageCache = new HashMap<>();
        private final AbstractFormDataModel model;
        private final AbstractFormPlugin plugin;
        private int selectedRow = -1;
        private Object returnData;

        View(Properties def, BaseShowParameter param, View parent) throws ReflectiveOperationException {
            this.param = param;
            this.parent = parent;
            String entity = def.getProperty("entity");
            DynamicObject data = new DynamicObject(entity == null ? null : EntityMetadataCache.getDataEntityType(entity));
            for (String name : def.stringPropertyNames()) {
                if (!name.startsWith("control.")) {
                    continue;
                }
                String key = name.substring("control.".length());
                String[] kind = (def.getProperty(name) + "|").split("\\|", -1);
                defs.put(key, kind);
                switch (kind[0]) {
                    case "search" -> controls.put(key, new Search(key, List.of(kind[1].split(","))));
                    case "basedata" -> controls.put(key, new BasedataEdit(key, kind[1]));
                    case "entry" -> {
                        data.set(key, new DynamicObjectCollection());
                        controls.put(key, new Control(key));
                    }
                    default -> controls.put(key, new Control(key));
                }
            }
            model = new AbstractFormDataModel(data) { };
            plugin = (AbstractFormPlugin) Class.forName(def.getProperty("plugin")).getDeclaredConstructor().newInstance();
            plugin.setView(this);
        }

        void show() {
            System.out.println("form " + param.getFormId());
            defs.forEach((key, kind) -> {
                if (kind[0].equals("field") || kind[0].equals("basedata")) {
                    Object v = model.getValue(key);
                    System.out.println(key + ": " + (v instanceof DynamicObject ? describe((DynamicObject) v) : v == null ? "" : v));
                }
            });
            defs.forEach((key, kind) -> {
                if (kind[0].equals("entry")) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue(key);
                    String[] columns = kind[1].split(",");
                    System.out.println(key + ": " + rows.size() + " rows");
                    System.out.println("row\t" + String.join("\t", columns));
                    for (int i = 0; i < rows.size(); i++) {
                        StringBuilder line = new StringBuilder().append(i).append(i == selectedRow ? "*" : "");
                        for (String c : columns) {
                            Object v = rows.get(i).get(c);
                            line.append('\t').append(v == null ? "" : v);
                        }
                        System.out.println(line);
                    }
                }
            });
        }

        private static String describe(DynamicObject obj) {
            return obj.getPkValue() + "\t" + obj.getString("number") + "\t" + obj.getString("name");
        }

        /** beforeClick, then the bound operation, else click; a listener may cancel in beforeClick. */
        void click(String key) {
            Control control = controls.get(key);
            if (control == null) {
                System.out.println("[error] no control " + key + " on form " + param.getFormId());
                return;
            }
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : control.getClickListeners()) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            String[] kind = defs.get(key);
            if (kind[0].equals("button") && !kind[1].isEmpty()) {
                doOperation(kind[1]);
                return;
            }
            for (ClickListener l : control.getClickListeners()) {
                l.click(new EventObject(control));
            }
        }

        /** deleteentry removes the selected row of the form's entry and fires afterDeleteRow; then afterDoOperation. */
        private void doOperation(String operateKey) {
            if (!operateKey.equals("deleteentry")) {
                System.out.println("[error] unknown operation " + operateKey);
                return;
            }
            DynamicObjectCollection rows = entryRows();
            if (selectedRow < 0 || selectedRow >= rows.size()) {
                System.out.println("[error] select an entry row first");
                return;
            }
            int row = selectedRow;
            rows.remove(row);
            selectedRow = -1;
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(model, new int[] {row}));
            plugin.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey));
        }

        void select(int row) {
            if (row < 0 || row >= entryRows().size()) {
                System.out.println("[error] no entry row " + row);
                return;
            }
            selectedRow = row;
        }

        /** The rows of the form's entry (empty when it has none). */
        private DynamicObjectCollection entryRows() {
            return defs.entrySet().stream().filter(d -> d.getValue()[0].equals("entry"))
                    .map(d -> (DynamicObjectCollection) model.getValue(d.getKey())).findFirst().orElse(new DynamicObjectCollection());
        }

        /** A basedata field takes the pk of an object its picker offers; an empty value clears the field. */
        void set(String key, String value) {
            String kind = defs.containsKey(key) ? defs.get(key)[0] : "";
            if (kind.equals("basedata") && !value.isEmpty()) {
                DynamicObject pick = null;
                for (DynamicObject o : offers((BasedataEdit) controls.get(key))) {
                    if (String.valueOf(o.getPkValue()).equals(value)) {
                        pick = o;
                    }
                }
                if (pick == null) {
                    System.out.println("[error] " + value + " is not offered by the picker of " + key);
                    return;
                }
                model.setValue(key, pick);
            } else if (kind.equals("basedata") || kind.equals("field")) {
                model.setValue(key, value.isEmpty() ? null : value);
            } else {
                System.out.println("[error] no field " + key + " on form " + param.getFormId());
            }
        }

        void f7(String key) {
            Control control = controls.get(key);
            if (!(control instanceof BasedataEdit)) {
                System.out.println("[error] no basedata field " + key + " on form " + param.getFormId());
                return;
            }
            DynamicObject[] offers = offers((BasedataEdit) control);
            System.out.println("id\tnumber\tname");
            for (DynamicObject o : offers) {
                System.out.println(describe(o));
            }
            System.out.println(offers.length + " rows");
        }

        private static DynamicObject[] offers(BasedataEdit edit) {
            QFilter filter = edit.getQFilter();
            return BusinessDataServiceHelper.load(edit.getRefEntity(), "id,number,name", filter == null ? null : new QFilter[] {filter});
        }

        void search(String text) {
            Search search = (Search) controls.values().stream().filter(c -> c instanceof Search).findFirst().orElse(null);
            if (search == null) {
                System.out.println("[error] no search control on form " + param.getFormId());
                return;
            }
            SearchEnterEvent e = new SearchEnterEvent(search, text, search.getFieldNames());
            for (SearchEnterListener l : search.getEnterListeners()) {
                l.search(e);
            }
        }

        /** beforeClosed; a child then hands its returned data to the parent's closedCallBack, and the parent becomes current. */
        @Override
        public void close() {
            plugin.beforeClosed(new BeforeClosedEvent(this));
            System.out.println("[close] " + param.getFormId());
            current = parent;
            CloseCallBack callBack = param.getCloseCallBack();
            if (parent != null && callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
            }
        }

        @Override
        public void showForm(BaseShowParameter parameter) {
            View child = open(parameter, this);
            if (child != null) {
                current = child;
            }
        }

        @Override
        public void returnDataToParent(Object data) {
            returnData = data;
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public IFormView getParentView() {
            return parent;
        }

        @Override
        public BaseShowParameter getFormShowParameter() {
            return param;
        }

        @Override
        public IPageCache getPageCache() {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            return (T) controls.get(key);
        }

        @Override
        public void showSuccessNotification(String message) {
            System.out.println("[success] " + message);
        }

        @Override
        public void showTipNotification(String message, int duration) {
            // The duration argument is ignored, and the message is only printed; the host's view
            // uses it for how long the tip stays on screen.
            System.out.println("[tip] " + message);
        }

        @Override
        public void showErrorNotification(String message) {
            System.out.println("[error] " + message);
        }

        // The console shows the model on "show", so there is nothing to push.
        @Override
        public void updateView(String key) {
        }

        // One store serves small and big values.
        @Override
        public void put(String key, String value) {
            if (value == null) {
                pageCache.remove(key);
            } else {
                pageCache.put(key, value);
            }
        }

        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            put(key, value);
        }

        @Override
        public String getBigObject(String key) {
            return get(key);
        }
    }
}
