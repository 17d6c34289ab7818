/*
 * Requests a block of lysl consecutive invoice numbers for the taxpayer in nsrsbh. The log keyword
 * is that tax number.
 */
package kd.imc.bdm.lqpt.model.request.base;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 全电发票批量赋码（能力 202007，服务 QDFPPLFM）：领用一段连续的发票号码。
 * 请求体：{"nsrsbh": "纳税人识别号", "lysl": 领用数量（整数）}
 * 响应见 InvoiceNoResponse。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_QDFPPLFM)
public class InvoiceNoRequest extends LqptRequest {

    /**
     * 领用数量
     */
    private Integer lysl;

    public Integer getLysl() {
        return lysl;
    }

    /**
     * lysl is boxed, so an unset count stays null rather than 0.
     */
    public void setLysl(Integer lysl) {
        this.lysl = lysl;
    }

    @Override
    public String GETReqKeyword() {
        // Returns null when nsrsbh has not been set.
        return this.getNsrsbh();
    }
}
