/*
 * Reuses every field and accessor of ElectInvoiceUploadRequest unchanged, but its annotation binds
 * it to ability 202079 and service TXFFPSC.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;

@LqAbilityAnnotation(ability = "202079", service = "TXFFPSC", className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService")
public class ElectInvoiceUploadTollRequest extends ElectInvoiceUploadRequest {
}
