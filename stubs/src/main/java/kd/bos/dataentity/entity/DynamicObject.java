// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: the values of one entity
// object, entry row or query row. References hold the target's pk and load the target object on
// first get; "a.b" reads through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import standin.db.Orm;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p.getKind() == Kind.LOCALE) {
                values.put(p.getName(), new OrmLocaleValue(""));
            } else if (p.getKind() != Kind.ENTRY) {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !type.hasProperty(name)) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty p = property(name);
        switch (p.getKind()) {
            case ENTRY:
                return getDynamicObjectCollection(name);
            case REF:
                Object v = values.get(name);
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                DynamicObject target = Orm.loadReference(p.getRefEntity(), v);
                if (target != null) {
                    values.put(name, target);
                }
                return target;
            default:
                return values.get(name);
        }
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        switch (p.getKind()) {
            case REF:
                if (value == null || "".equals(value)
                        || (value instanceof Number && new BigDecimal(value.toString()).signum() == 0)) {
                    value = null;
                }
                break;
            case LOCALE:
                if (!(value instanceof OrmLocaleValue)) {
                    value = new OrmLocaleValue(value == null ? "" : value.toString());
                }
                break;
            case ENTRY:
                if (!(value instanceof DynamicObjectCollection)) {
                    throw new IllegalArgumentException(name + " takes a DynamicObjectCollection");
                }
                break;
            default:
                break;
        }
        values.put(p.getName(), value);
        dirty.add(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty p = property(name);
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (p.getKind() != Kind.ENTRY && !(type.isOpen() && v == null)) {
            throw new IllegalArgumentException(type.getName() + "." + name + " is no entry");
        }
        DynamicObjectType itemType = p.getItemType() != null ? p.getItemType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Character ? String.valueOf(v) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v.toString().trim())) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    // ---- stand-in internals, used by standin.db only ----

    /** The stored value without loading references (a reference gives its DynamicObject or pk). */
    public Object rawValue(String name) {
        return values.get(name);
    }

    /** Puts a value read from the database (not marked as changed). */
    public void loadValue(String name, Object value) {
        values.put(name, value);
    }

    public Set<String> dirtyProperties() {
        return dirty;
    }

    public void markSaved() {
        dirty.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(e.getKey()).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
