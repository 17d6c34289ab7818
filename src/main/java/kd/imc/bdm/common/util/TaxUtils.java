/*
 * Maps a tax number to a bdm_org row, and maps an organisation id to a SaleInfo carrying the
 * seller's tax number. Each lookup first follows the link field on the organisation or enterprise.
 * If that fails, it falls back to the reverse link stored on the other record.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 税号与组织
 */
public class TaxUtils {

    private static final String ORG_ENTITY = "bdm_org";

    private static final String EP_ENTITY = "bdm_enterprise_baseinfo";

    private static final String ORG_FIELDS = "id,number,name,epinfo,enterprisemainorg";

    /**
     * 税号对应的组织：取关联该企业的组织（企业主组织优先），再次企业信息上的组织；都没有时为 null
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        DynamicObject ep = QueryServiceHelper.queryOne(EP_ENTITY, "id,org", new QFilter("number", "=", taxNo).toArray());
        if (ep == null) {
            return null;
        }
        // Sorting by enterprisemainorg descending and then by id, with a limit of one, puts
        // flagged main organisations first and otherwise picks the lowest id.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ORG_ENTITY, ORG_FIELDS,
                new QFilter("epinfo", "=", ep.get("id")).toArray(), "enterprisemainorg desc,id", 1);
        DynamicObject org = orgs != null && orgs.length > 0 ? orgs[0] : null;
        if (org == null) {
            // The enterprise's own org field is used only when no organisation points at the
            // enterprise. A 0 there means null is returned.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(ep.get("org"));
            if (orgId != 0L) {
                org = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY, ORG_FIELDS,
                        new QFilter("id", "=", orgId).toArray());
            }
        }
        return org;
    }

    /**
     * 组织对应的销方信息（销方税号取组织关联企业的税号，组织未关联企业时取企业信息上为该组织的企业）
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        SaleInfo saleInfo = new SaleInfo();
        // A null or zero id yields an empty SaleInfo, never null.
        if (orgId == null || orgId == 0L) {
            return saleInfo;
        }
        DynamicObject ep = null;
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "epinfo", new QFilter("id", "=", orgId).toArray());
        long epId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epId != 0L) {
            ep = QueryServiceHelper.queryOne(EP_ENTITY, "number", new QFilter("id", "=", epId).toArray());
        }
        // Reached when the org has no epinfo or its enterprise row is gone. The enterprise whose
        // org field equals this id is then tried.
        if (ep == null) {
            ep = QueryServiceHelper.queryOne(EP_ENTITY, "number", new QFilter("org", "=", orgId).toArray());
        }
        if (ep != null) {
            saleInfo.setSaleTaxNo(ep.getString("number"));
        }
        return saleInfo;
    }
}
