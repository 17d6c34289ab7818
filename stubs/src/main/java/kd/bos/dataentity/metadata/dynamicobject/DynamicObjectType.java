// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the
// properties of an entity, entry or plain row. A type without table (alias null) that is "open"
// takes any property name on set (forms without an entity, query results).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final String parentColumn;
    private final boolean open;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    /** name: entity / entry name; alias: table (null when none); parentColumn: an entry's link to its parent. */
    public DynamicObjectType(String name, String alias, String parentColumn, boolean open) {
        this.name = name;
        this.alias = alias;
        this.parentColumn = parentColumn;
        this.open = open;
    }

    /** An open type without table. */
    public DynamicObjectType(String name) {
        this(name, null, null, true);
    }

    public String getName() {
        return name;
    }

    /** Table name (null when the type has no table). */
    public String getAlias() {
        return alias;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized void addProperty(DynamicProperty p) {
        properties.put(p.getName(), p);
        if (p.getKind() == DynamicProperty.Kind.PK) {
            primaryKey = p;
        }
    }

    public synchronized DynamicProperty getProperty(String propName) {
        DynamicProperty p = properties.get(propName);
        if (p == null && open && propName != null && !propName.contains(".")) {
            p = new DynamicProperty(propName, null, DynamicProperty.Kind.SIMPLE, Object.class, null, null);
            properties.put(propName, p);
        }
        return p;
    }

    public synchronized boolean hasProperty(String propName) {
        return properties.containsKey(propName);
    }

    public synchronized Collection<DynamicProperty> getDynamicProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }


    @Override
    public String toString() {
        return name;
    }
}
