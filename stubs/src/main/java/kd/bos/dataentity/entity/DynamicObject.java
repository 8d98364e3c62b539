// Stand-in for the Kingdee Cosmic platform (kd.bos): a data object, property name (any case) -> value, with entries and references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.DataStore;

/**
 * Values are kept as given. A reference property may hold a DynamicObject or a bare pk; getDynamicObject and dotted
 * names ("supplier.id") follow a bare pk to the object saved under it. An entry property holds a live
 * DynamicObjectCollection that getDynamicObjectCollection makes on first use.
 */
public class DynamicObject {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An object without type; every get* call is tolerated. */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Names (lower case) of the properties this object holds, in the order they were given. */
    public List<String> getPropertyNames() {
        return new ArrayList<>(values.keySet());
    }

    /** The value as stored; a dotted name that is not a key of its own navigates references. */
    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head == null || head instanceof DynamicObjectCollection || DataStore.isEmptyPk(head)) {
            return null;
        }
        if ("id".equals(rest)) {
            return head;
        }
        DynamicObject ref = DataStore.findByPk(head);
        return ref == null ? null : ref.get(rest);
    }

    /** Stores value; a collection given for an entry has its rows put into this object's live entry collection. */
    public void set(String name, Object value) {
        String key = key(name);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection live = getDynamicObjectCollection(key);
            if (live != value) {
                List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) value);
                live.clear();
                live.addAll(rows);
            }
            return;
        }
        type.getProperties().add(key);
        values.put(key, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    /** True for Boolean true, a non-zero number, "1" or "true". */
    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /** The value as a BigDecimal; an empty value gives zero, as a decimal field's default. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        for (String pattern : new String[] {DATE_TIME, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(v.toString().trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** The multilingual value; a plain text is taken as its Chinese text, an empty value as an empty one. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new OrmLocaleValue() : new OrmLocaleValue(v.toString());
    }

    /**
     * The referenced object, or null. A bare pk gives the object saved under it as it is stored now, or, when
     * nothing is saved under it, an object holding only that id.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || v instanceof DynamicObjectCollection || DataStore.isEmptyPk(v)) {
            return null;
        }
        DynamicObject ref = DataStore.findByPk(v);
        if (ref == null) {
            ref = new DynamicObject();
            ref.set("id", DataStore.key(v));
        }
        return ref;
    }

    /** The live entry collection of that name, made (empty, typed by the entry) on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = key(name);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key), this);
        type.getProperties().add(key);
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = "->" + ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                v = "[" + ((DynamicObjectCollection) v).size() + " rows]";
            }
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
