// Stand-in for the host's kd.bos.entity.datamodel.AbstractFormDataModel: field values and entry rows of a form, held in its data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** A basedata field given a pk takes the referenced object. */
    @Override
    public void setValue(String key, Object value) {
        if (value != null && !(value instanceof DynamicObject) && dataEntity.getDataEntityType() instanceof MainEntityType) {
            MainEntityType.Field field = ((MainEntityType) dataEntity.getDataEntityType()).getField(key);
            if (field != null && field.getRefEntity() != null) {
                value = BusinessDataServiceHelper.loadSingle(value, field.getRefEntity());
            }
        }
        dataEntity.set(key, value);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        ((DynamicObjectCollection) dataEntity.get(entryKey)).clear();
    }

    // The stand-in fires no change events, so the init block changes nothing.
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(entryKey);
        String[] fields = vs.getFields();
        for (Object[] values : vs.getRows()) {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], values[i]);
            }
            rows.add(row);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
