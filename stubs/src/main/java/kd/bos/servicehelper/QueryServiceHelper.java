// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: projections of the
// requested fields ("org.name", "entry.f as x", ...) as plain rows (standin.db.Orm.query).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.db.Orm;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.toCollection(queryDataSet(null, entityName, selectFields, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    private static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Orm.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.pks(EntityMetadataCache.getDataEntityType(entityName), filters, null, 0, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return Orm.pks(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, 0, top);
    }
}
