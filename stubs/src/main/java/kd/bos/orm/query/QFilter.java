// Stand-in for the host's kd.bos.orm.query.QFilter: a condition on an entity's properties (dotted paths through basedata), chained with and/or, turned into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Chained conditions, applied left to right: each entry is {"and" or "or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = new JSONObject();
            n.put("op", nest[0]);
            n.put("filter", ((QFilter) nest[1]).toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object o : json.getJSONArray("nests")) {
            JSONObject n = (JSONObject) o;
            f.nests.add(new Object[] {n.getString("op"), fromJson(n.getJSONObject("filter"))});
        }
        return f;
    }

    /** SQL over the entity's table under the given alias; the values are appended to params. */
    public String toSql(MainEntityType type, String alias, List<Object> params) {
        String sql = condition(type, alias, property, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(type, alias, params) + ")";
        }
        return sql;
    }

    private String condition(MainEntityType type, String alias, String path, List<Object> params) {
        int dot = path.indexOf('.');
        MainEntityType.Field field = type.getField(dot < 0 ? path : path.substring(0, dot));
        if (field == null || (dot >= 0 && field.getRefEntity() == null)) {
            throw new KDBizException("Property " + path + " does not exist in entity " + type.getName() + ".");
        }
        String column = alias + "." + field.getColumn();
        if (dot >= 0) {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(field.getRefEntity());
            String a = alias + "r";
            return column + " in (select " + a + "." + ref.getField("id").getColumn() + " from " + ref.getTableName() + " " + a
                    + " where " + condition(ref, a, path.substring(dot + 1), params) + ")";
        }
        String op = cp.trim().toLowerCase();
        if (!op.equals("in") && !op.equals("not in")) {
            params.add(value);
            return column + " " + op + " ?";
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        if (values.isEmpty()) {
            return op.equals("in") ? "1 = 0" : "1 = 1";
        }
        params.addAll(values);
        return column + " " + op + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }
}
