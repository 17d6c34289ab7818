// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: basedata
// control handlers do nothing; batchAssignWithDetail records its assignments in table
// t_standin_bd_assign (standin.sql).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.db.Db;

public class BaseDataServiceHelper {
    public static void baseDataCtrlChangeHandler(DynamicObject dataEntity) {
    }

    public static void baseDataAddnewHandler(DynamicObject dataEntity, Long createOrgId) {
    }

    /** Assigns each data id of the entity, created by createOrgId, to each of the orgs. */
    public static void batchAssignWithDetail(String entityName, Long createOrgId, List<Long> dataIds, List<Long> assignOrgIds) {
        for (Long dataId : dataIds) {
            for (Long orgId : assignOrgIds) {
                Db.update("delete from t_standin_bd_assign where fentity = ? and fdataid = ? and fuseorgid = ?",
                        new Object[]{entityName, dataId, orgId});
                Db.update("insert into t_standin_bd_assign (fentity, fcreateorgid, fdataid, fuseorgid) values (?, ?, ?, ?)",
                        new Object[]{entityName, createOrgId, dataId, orgId});
            }
        }
    }
}
