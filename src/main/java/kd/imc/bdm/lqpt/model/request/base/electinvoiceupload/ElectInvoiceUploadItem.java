package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload;

import java.io.Serializable;

/**
 * 发票上传明细行（ElectInvoiceUploadRequest.fpmxList 的元素，由单据分录 items 映射）。
 * 本模块只声明该类型，不读写其字段。
 */
public class ElectInvoiceUploadItem implements Serializable {
}
