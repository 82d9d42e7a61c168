// Stand-in for the host's kd.bos.form.control.Search: a search box over the fields named in the form definition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<String> fieldNames;
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search(String key, List<String> fieldNames) {
        super(key);
        this.fieldNames = fieldNames;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }
}
