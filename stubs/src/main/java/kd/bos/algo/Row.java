// Stand-in of the host platform: one row of a DataSet; its columns are read by name in any case.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(DynamicObject values) {
        values.getDataEntityType().getProperties().keySet().forEach(name -> this.values.put(name, values.get(name)));
    }

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.valueOf(value.toString());
    }
}
