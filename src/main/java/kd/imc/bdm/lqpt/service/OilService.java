/*
 * Downloads the oil tax classification codes for a taxpayer and saves them. The static helper
 * builds an SpbmRequest with the given ability and service ids, sends it through
 * SpbmAndSlvService.dispatchLqTaxCode and converts the items to dynamic objects. It saves them in
 * one batch only when items came back. CigaretteService reuses the helper with its own ids, which
 * is why the helper is package-private.
 */
package kd.imc.bdm.lqpt.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.base.SpbmRequest;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;

/**
 * 成品油可用税收分类编码（能力 202055，服务 CXCPYKYSSFLBM）：下载后追加保存到 bdm_lqpt_spbm（旧数据已由 SpbmAndSlvService.querySpbmFromLq 清除）
 */
public class OilService {

    public List<SpbmResponseItem> querySpbmFromLq(String taxNo) {
        return querySpbmFromLq(taxNo, LqptInterfaceConstant.ABILITY_KAIPIAO_OIL, LqptInterfaceConstant.CXCPYKYSSFLBM);
    }

    /**
     * 按指定能力、服务下载税收分类编码并追加保存（卷烟编码同样经此下载）
     */
    static List<SpbmResponseItem> querySpbmFromLq(String taxNo, String abilityId, String serviceId) {
        SpbmRequest request = new SpbmRequest();
        request.setNsrsbh(taxNo);
        request.setAbilityId(abilityId);
        request.setServiceId(serviceId);
        SpbmAndSlvService spbmAndSlvService = new SpbmAndSlvService();
        List<SpbmResponseItem> itemList = spbmAndSlvService.dispatchLqTaxCode(request);
        if (itemList == null || itemList.isEmpty()) {
            return new ArrayList<>(1);
        }
        DynamicObject[] array = spbmAndSlvService.convertSpbmListToDynamicObject(taxNo, itemList);
        // The items are saved before they are returned. An exception from saving propagates, and
        // the caller then gets no list.
        SaveServiceHelper.save(array);
        return itemList;
    }
}
