/*
 * Request for service CXGFSFWSDDQQY of ability 202084. It adds no fields and uses the taxpayer
 * number from getNsrsbh as its request keyword.
 */
package kd.imc.bdm.lqpt.model.request.base.goldsilverjewelry;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

@LqAbilityAnnotation(ability = "202084", service = "CXGFSFWSDDQQY")
public class PilotAreaEnterpriseRequest extends LqptRequest {
    @Override
    public String GETReqKeyword() {
        return this.getNsrsbh();
    }
}
