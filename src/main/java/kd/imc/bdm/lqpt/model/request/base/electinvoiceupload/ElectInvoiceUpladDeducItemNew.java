package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import java.io.Serializable;

/**
 * 发票上传差额扣除行（ElectInvoiceUploadRequest.cekcList 的元素）。
 * 本模块只声明该类型，不读写其字段。
 */
public class ElectInvoiceUpladDeducItemNew implements Serializable {
}
