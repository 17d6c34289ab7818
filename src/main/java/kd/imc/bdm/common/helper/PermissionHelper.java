/*
 * Answers permission questions for the user of the current request: which organizations they may
 * use an item in, and whether they hold an item on a form's entity, failing the operation
 * otherwise.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 权限
 */
public class PermissionHelper {

    /**
     * 当前用户在实体上有该权限项的全部组织
     */
    public static List<Long> getAllPermOrgs(IFormView view, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), entityNumber, permItemId);
    }

    /**
     * 校验当前用户在插件界面实体上的权限项，无权限时抛出异常
     */
    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        // The entity checked is the one the plugin's view shows, so the same item id is judged
        // separately per form.
        String entityNumber = plugin.getView().getEntityId();
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entityNumber,
                permItem.getPermId())) {
            // The item's display name fills the %s in the message; throwing KDBizException stops
            // the current operation.
            throw new KDBizException(ResManager.loadKDString("无“%s”权限，请联系管理员。", "PermissionHelper_1",
                    "imc-bdm-common", permItem.getPermName()));
        }
    }
}
