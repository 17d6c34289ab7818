/*
 * Request for service CXJDCHGZXX of ability 202081 that carries a single vehicle identification
 * code, clsbdh. Its annotation names LqptAbilityService as the handler and
 * QueryVehicleCertificateInfoResponse as the reply type. No keyword override is declared, so the
 * inherited GETReqKeyword applies.
 */
package kd.imc.bdm.lqpt.model.request.base.vehicle;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

@LqAbilityAnnotation(ability = "202081", service = "CXJDCHGZXX", className = "kd.imc.bdm.lqpt.service.ability.LqptAbilityService"
        , response = "kd.imc.bdm.lqpt.model.response.base.vehicle.QueryVehicleCertificateInfoResponse")
public class QueryVehicleCertificateInfoRequest extends LqptRequest {

    private String clsbdh;

    public String getClsbdh() {
        return clsbdh;
    }

    public void setClsbdh(String clsbdh) {
        this.clsbdh = clsbdh;
    }
}
