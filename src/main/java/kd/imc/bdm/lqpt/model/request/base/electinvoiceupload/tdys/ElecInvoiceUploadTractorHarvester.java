/*
 * Holds an engine number and a chassis number as two plain String fields with getters and setters.
 * The class extends no type, has no annotations and validates nothing.
 */
package kd.imc.bdm.lqpt.model.request.base.electinvoiceupload.tdys;

/**
 * 同步拖拉机等
 */
public class ElecInvoiceUploadTractorHarvester {

    public String getFdjhm() {
        return fdjhm;
    }

    public void setFdjhm(String fdjhm) {
        this.fdjhm = fdjhm;
    }

    public String getDph() {
        return dph;
    }

    public void setDph(String dph) {
        this.dph = dph;
    }

    // 发动机号码
    private String fdjhm;
    // 底盘号
    private String dph;


}
