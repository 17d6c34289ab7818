// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes
// objects (with their entries) from the stand-in database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.db.Orm;

public class DeleteServiceHelper {
    /** Deletes the objects that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return Orm.delete(type, Orm.pks(type, filters, null, 0, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(type, Arrays.asList(pks));
    }
}
