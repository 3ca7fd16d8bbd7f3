/*
 * Stand-in for the platform's DynamicObject: a record held in a map. A dotted name walks through
 * referenced objects and entry rows; "x_id" reads the id of reference x. Typed getters turn a
 * missing value into the platform's empty value for that type; a check box reads as "1"/"0" text.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object id) {
        set("id", id);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return head != null && "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        if (type.isCollection(name)) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name) && name.length() > 3) {
            String ref = name.substring(0, name.length() - 3);
            DynamicObject refObj = null;
            if (value != null && !(value instanceof Number && ((Number) value).longValue() == 0L)) {
                refObj = new DynamicObject(new DynamicObjectType(ref));
                refObj.set("id", value);
            }
            values.put(ref, refObj);
            type.addProperty(ref);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            type.markCollection(name);
        }
        values.put(name, value);
        type.addProperty(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            // a check box is stored as "1" or "0"
            return (Boolean) value ? "1" : "0";
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value instanceof Collection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
            set(name, rows);
            return rows;
        }
        if (name.indexOf('.') > 0 && get(name) instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) get(name);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** A deep copy: entry rows are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
