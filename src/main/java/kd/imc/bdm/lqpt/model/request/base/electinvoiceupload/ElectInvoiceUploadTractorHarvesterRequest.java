/*
 * Extends ElectInvoiceUploadRequest with a single extra field, tljhlhsgjtdys of type
 * ElecInvoiceUploadTractorHarvester. It binds to ability 202053 and service QDFPSC_TLJHLHSGJ,
 * keeping the parent's className. The added field has no BeanFieldAnnotation and only plain
 * accessors.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys.ElecInvoiceUploadTractorHarvester;

@LqAbilityAnnotation(ability = "202053", service = "QDFPSC_TLJHLHSGJ", className = "kd.imc.bdm.lqpt.service.ability.ElectInvoiceUploadAbilityService")
public class ElectInvoiceUploadTractorHarvesterRequest extends ElectInvoiceUploadRequest {

	private ElecInvoiceUploadTractorHarvester tljhlhsgjtdys;

	public ElecInvoiceUploadTractorHarvester getTljhlhsgjtdys() {
		return tljhlhsgjtdys;
	}

	public void setTljhlhsgjtdys(ElecInvoiceUploadTractorHarvester tljhlhsgjtdys) {
		this.tljhlhsgjtdys = tljhlhsgjtdys;
	}

}
