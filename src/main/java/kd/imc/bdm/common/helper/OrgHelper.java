/*
 * Lists the ids of every organization below a given one, optionally including that organization,
 * by delegating to the platform's organization service.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织
 */
public class OrgHelper {

    /**
     * 组织的全部下级组织
     *
     * @param includeSelf 是否包含组织本身
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(orgId, includeSelf);
    }
}
