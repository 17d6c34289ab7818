// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects
// to the stand-in database (insert when not stored yet, else update of the changed values; entries and
// sub-entries follow their collections). saveOperate saves the same way and reports the saved pks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.db.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Orm.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[]{obj});
    }

    /**
     * Ignores entityName and option; the platform runs the entity's save operation with its
     * plug-ins and validators, while this only writes the objects.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            Orm.save(objs);
            for (DynamicObject o : objs) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
