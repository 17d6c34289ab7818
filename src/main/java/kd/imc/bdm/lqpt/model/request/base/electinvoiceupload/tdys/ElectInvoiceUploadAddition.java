package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys;

import java.io.Serializable;

/**
 * 发票上传附加要素（ElectInvoiceUploadRequest.fjysList 的元素，由单据分录 extra 映射）。
 * 本模块只声明该类型，不读写其字段。
 */
public class ElectInvoiceUploadAddition implements Serializable {
}
