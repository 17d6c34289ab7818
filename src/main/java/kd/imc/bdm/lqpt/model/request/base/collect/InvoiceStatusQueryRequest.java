/*
 * Queries the status of one invoice, identified by type code, number and issue date, on behalf of
 * the taxpayer in nsrsbh.
 */
package kd.imc.bdm.lqpt.model.request.base.collect;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 发票状态信息查询（归集能力 203067，服务 FPZTXXCX），采集接口类型 FPZTXXCX / FPZTXXCX_SIM。
 * 请求体：{"nsrsbh": "查询方纳税人识别号", "fplxdm": "发票类型代码，2 位，如 81",
 *          "fphm": "发票号码", "kprq": "开票日期 yyyy-MM-dd 或 yyyyMMdd"}
 * 响应见 InvoiceStatusQueryResponse。RequestValidateUtil 按字段名校验这四项。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_GUIJI, service = LqptInterfaceConstant.INVOICE_STATUS_QUERY)
public class InvoiceStatusQueryRequest extends LqptRequest {

    /**
     * 发票类型代码
     */
    private String fplxdm;

    /**
     * 发票号码
     */
    private String fphm;

    /**
     * 开票日期
     */
    private String kprq;

    public String getFplxdm() {
        return fplxdm;
    }

    public void setFplxdm(String fplxdm) {
        this.fplxdm = fplxdm;
    }

    /**
     * fphm is a String, so leading zeros in the invoice number survive.
     */
    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    @Override
    public String GETReqKeyword() {
        // Unlike the other requests, the log keyword here is the invoice number, so log rows for
        // this query are found by fphm rather than by tax number.
        return this.fphm;
    }
}
