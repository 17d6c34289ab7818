// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: the
// stand-in runs as an administrator, so every permission is granted on every org.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String entityNumber, String permItemId) {
        return true;
    }

    /** The root org and every org below it (table t_standin_org_structure). */
    public static List<Long> getAllPermOrgs(long userId, String entityNumber, String permItemId) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUnitServiceHelper.getRootOrgId(), true);
    }
}
