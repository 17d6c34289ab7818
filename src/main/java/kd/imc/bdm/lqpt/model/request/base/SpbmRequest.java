/*
 * Queries tax classification codes, with only nsrsbh in the body. The same class serves the
 * refined-oil and cigarette services once callers override abilityId and serviceId. It logs under
 * the tax number.
 */
package kd.imc.bdm.lqpt.model.request.base;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 查询税收分类编码（能力 202007，服务 CXSSFLBM）。成品油（能力 202055，服务 CXCPYKYSSFLBM）与
 * 卷烟（能力 202040，服务 CXJYSSFLBM）用同一请求，经 setAbilityId / setServiceId 改能力与服务。
 * 请求体：{"nsrsbh": "纳税人识别号"}
 * 三个服务的响应同为 SpbmResponse。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_CXSSFLBM)
public class SpbmRequest extends LqptRequest {

    @Override
    public String GETReqKeyword() {
        return this.getNsrsbh();
    }
}
