// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: new, load and
// loadSingle of entity objects in the stand-in database (standin.db.Orm). Loaded objects always carry
// all their properties, entries and sub-entries; loadSingleFromCache reads the database too.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.db.Meta;
import standin.db.Orm;

public class BusinessDataServiceHelper {
    /**
     * A new object of the entity (pk 0L, or "" for a text key; plain values "" / 0 / false). For a name
     * without table (a form without entity) an open object that takes any property.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObjectType type = Meta.entity(entityName);
        return new DynamicObject(type != null ? type : new DynamicObjectType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return load(entityName, selectProperties, filters, orderBy, 0, top);
    }

    /** pageIndex counts from 0. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        int start = pageSize > 0 ? pageIndex * pageSize : 0;
        return Orm.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, start, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = Orm.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 0, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The stand-in keeps no data cache; this drops the cached metadata so it is read again. */
    public static void removeCache(DynamicObjectType type) {
        Meta.clear();
    }
}
