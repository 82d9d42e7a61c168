// Stand-in for the host's kd.bos.entity.datamodel.IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();
}
