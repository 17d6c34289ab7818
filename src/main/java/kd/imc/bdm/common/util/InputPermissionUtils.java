/*
 * Creates one bdm_invoice_permission record that links an organisation to the enterprise in its
 * epinfo field, unless such a record already exists.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 组织的发票权限
 */
public class InputPermissionUtils {

    private static final String PERMISSION_ENTITY = "bdm_invoice_permission";

    /**
     * 为组织所属企业保存发票权限：已有该组织的权限时不重复新增
     */
    public static void savePermission(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        long epId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        // epId is 0 both when the org row is absent and when it has no enterprise, and in either
        // case nothing is saved.
        if (epId == 0L) {
            return;
        }
        QFilter filter = new QFilter("epinfo", "=", epId).and("org", "=", orgId);
        // The existence check on the epinfo and org pair keeps repeated calls from adding
        // duplicate rows.
        if (QueryServiceHelper.exists(PERMISSION_ENTITY, filter.toArray())) {
            return;
        }
        DynamicObject permission = BusinessDataServiceHelper.newDynamicObject(PERMISSION_ENTITY);
        permission.set("epinfo", epId);
        permission.set("org", orgId);
        ImcSaveServiceHelper.save(permission);
    }
}
