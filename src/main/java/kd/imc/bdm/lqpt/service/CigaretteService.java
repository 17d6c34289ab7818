/*
 * Downloads the cigarette tax classification codes by handing the tobacco ability id and the
 * CXJYSSFLBM service id to OilService's shared helper. Downloading and saving therefore behave
 * exactly as for oil codes.
 */
package kd.imc.bdm.lqpt.service;

import java.util.List;

import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;

/**
 * 卷烟税收分类编码（能力 202040，服务 CXJYSSFLBM）：下载后追加保存到 bdm_lqpt_spbm（旧数据已由 SpbmAndSlvService.querySpbmFromLq 清除）
 */
public class CigaretteService {

    public List<SpbmResponseItem> querySpbmFromLq(String taxNo) {
        return OilService.querySpbmFromLq(taxNo, LqptInterfaceConstant.ABILITY_KAIPIAO_TOBACCO,
                LqptInterfaceConstant.INTERFACE_CXJYSSFLBM);
    }
}
