// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: one
// property of an entity, built by standin.db.Meta from a column (see kd.bos.entity.EntityMetadataCache).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** PK: primary key; SIMPLE: plain value; REF: basedata reference; LOCALE: multilingual text;
     *  ENTRY: entry (or sub-entry) rows. */
    public enum Kind { PK, SIMPLE, REF, LOCALE, ENTRY }

    private final String name;
    private final String alias;
    private final Kind kind;
    private final Class<?> propertyType;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String alias, Kind kind, Class<?> propertyType, String refEntity,
            DynamicObjectType itemType) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** Column name in the stand-in database, e.g. "forg" (null for entries). */
    public String getAlias() {
        return alias;
    }

    /**
     * Gives the property name itself, where the host gives the field's configured display name.
     */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Kind getKind() {
        return kind;
    }

    /** Entity a REF property points to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Row type of an ENTRY property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value a new object starts with: zero / empty / false like the host, null otherwise. */
    public Object getDefaultValue() {
        if (kind != Kind.PK && kind != Kind.SIMPLE) {
            return null;
        }
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Double.class) {
            return 0d;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
