/*
 * Prepares a newly connected taxpayer by downloading its available tax rates and then its tax
 * classification codes through one SpbmAndSlvService. The role is only logged and does not change
 * what is downloaded.
 */
package kd.imc.bdm.lqpt.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 纳税人接入乐企后的初始化：下载开票前需要的可用税率与税收分类编码
 */
public class TaxpayerService {

    private static final Log logger = LogFactory.getLog(TaxpayerService.class);

    /**
     * @param taxNo 纳税人识别号
     * @param role  单位角色：1 接入单位，2 使用单位
     */
    public void init(String taxNo, String role) {
        logger.info("乐企纳税人初始化{}，单位角色{}", taxNo, role);
        SpbmAndSlvService spbmAndSlvService = new SpbmAndSlvService();
        // Rates are downloaded first, and an exception there propagates before the code download
        // starts.
        spbmAndSlvService.queryLvFromLq(taxNo);
        spbmAndSlvService.querySpbmFromLq(taxNo);
    }
}
