// Stand-in of the host platform: a data entity whose fields follow its type; basedata resolve from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty prop = property(name);
        Object value = values.get(name);
        if (prop.isCollection()) {
            if (value == null) {
                value = new DynamicObjectCollection(prop.getItemType());
                values.put(name, value);
            }
            return value;
        }
        if ("basedata".equals(prop.getType()) && value != null && !(value instanceof DynamicObject)) {
            value = Store.find(prop.getRefEntity(), value);
            values.put(name, value);
        }
        return value == null && !values.containsKey(name) ? defaultValue(prop.getType()) : value;
    }

    public void set(String name, Object value) {
        values.put(name, convert(property(name), value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value.toString().trim()) ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return toBoolean(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy that holds its basedata as keys, its rows as copies and an empty text as "", as the store keeps them. */
    public DynamicObject copy() {
        return copy(type);
    }

    /** Such a copy of the fields that the type, which may be of another entity sharing these rows, holds too. */
    public DynamicObject copy(DynamicObjectType target) {
        DynamicObject copy = new DynamicObject(target);
        values.forEach((name, value) -> {
            DynamicProperty prop = target.getProperty(name);
            if (prop == null) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection copied = new DynamicObjectCollection(prop.getItemType());
                ((DynamicObjectCollection) value).forEach(row -> copied.add(row.copy(prop.getItemType())));
                value = copied;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value == null && "text".equals(prop.getType())) {
                value = "";
            }
            copy.values.put(name, value);
        });
        return copy;
    }

    private DynamicProperty property(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return prop;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Object defaultValue(String type) {
        switch (type) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Brings a value to the field's kind: numbers to the field's number type, "1"/"0" to booleans, key 0 to no basedata. */
    private static Object convert(DynamicProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.getType()) {
            case "long":
                return value instanceof Number ? (Object) ((Number) value).longValue() : "".equals(value) ? 0L : Long.valueOf(value.toString());
            case "integer":
                return value instanceof Number ? (Object) ((Number) value).intValue() : "".equals(value) ? 0 : Integer.valueOf(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : "".equals(value) ? null : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "text":
                return value.toString();
            case "basedata":
                return value instanceof DynamicObject || !"0".equals(value.toString()) && !"".equals(value) ? value : null;
            default:
                return value;
        }
    }
}
