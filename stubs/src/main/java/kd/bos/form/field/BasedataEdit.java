// Stand-in for the host's kd.bos.form.field.BasedataEdit: a basedata field whose picker offers the referenced entity's objects that match its filter.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final String refEntity;
    private QFilter qFilter;

    public BasedataEdit(String key, String refEntity) {
        super(key);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
