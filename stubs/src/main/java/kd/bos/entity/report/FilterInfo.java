// Stand-in for the host's kd.bos.entity.report.FilterInfo: the report filter's values by field key.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }
}
