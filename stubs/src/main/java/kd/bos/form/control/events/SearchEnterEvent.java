// Stand-in for the host's kd.bos.form.control.events.SearchEnterEvent: the entered text and the search control's field names.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final List<String> fieldNames;

    public SearchEnterEvent(Object source, String text, List<String> fieldNames) {
        super(source);
        this.text = text;
        this.fieldNames = fieldNames;
    }

    public String getText() {
        return text;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
