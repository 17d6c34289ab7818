/*
 * Asks for the rates the taxpayer may use. The body is only the inherited nsrsbh, which also
 * serves as the log keyword.
 */
package kd.imc.bdm.lqpt.model.request.base;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 查询纳税人可用税率（能力 202007，服务 CXKYSL）。
 * 请求体：{"nsrsbh": "纳税人识别号"}
 * 响应见 SlvResponse。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_CXKYSL)
public class SlvRequest extends LqptRequest {

    @Override
    public String GETReqKeyword() {
        return this.getNsrsbh();
    }
}
