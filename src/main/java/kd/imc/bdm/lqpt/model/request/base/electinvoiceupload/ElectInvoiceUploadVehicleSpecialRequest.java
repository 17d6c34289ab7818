/*
 * Upload request for service JDCZYFPSC of ability 202081. It reuses every field of
 * ElectInvoiceUploadRequest and adds only slqrID, which has no BeanFieldAnnotation and is filled
 * through its setter.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;

/**
 * 机动车发票同步
 */
@LqAbilityAnnotation(ability = "202081", service = "JDCZYFPSC", className =
        "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService")
public class ElectInvoiceUploadVehicleSpecialRequest extends ElectInvoiceUploadRequest {

    //税率确认ID
    private String slqrID;

    public String getSlqrID() {
        return slqrID;
    }

    public void setSlqrID(String slqrID) {
        this.slqrID = slqrID;
    }
}
