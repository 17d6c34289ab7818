// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an
// entry, of a multi-basedata value, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObjectType itemType;

    /** A collection of open rows (any property name). */
    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    /** parent: the owning object (not kept by the stand-in). */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Appends a new row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
