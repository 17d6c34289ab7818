/*
 * Queries the taxpayer's credit limit. The body holds just the inherited nsrsbh, which is also the
 * log keyword.
 */
package kd.imc.bdm.lqpt.model.request.base.sxed;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 查询授信额度（能力 202007，服务 CXSXED）。
 * 请求体：{"nsrsbh": "纳税人识别号"}
 * 响应见 SxedQueryResponse。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_CXSXED)
public class SxedQueryRequest extends LqptRequest {

    @Override
    public String GETReqKeyword() {
        return this.getNsrsbh();
    }
}
