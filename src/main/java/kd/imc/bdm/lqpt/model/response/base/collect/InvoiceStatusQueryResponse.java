/*
 * Holds the decrypted reply of an invoice status query. The reply identifies the invoice and
 * carries its status, booking status and deduction status codes, all as text. The codes are passed
 * through as received, and nothing here maps them to meanings.
 */
package kd.imc.bdm.lqpt.model.response.base.collect;

/**
 * 发票状态信息查询响应（FPZTXXCX），解密后的报文：
 * {"returncode": "00", "returnmsg": "...", "fplxdm": "发票类型代码", "fphm": "发票号码",
 *  "kprq": "开票日期 yyyy-MM-dd", "fpztDm": "发票状态代码", "fprzztDm": "发票入账状态代码",
 *  "fpdkztDm": "发票抵扣状态代码"}
 */
public class InvoiceStatusQueryResponse {

    /**
     * Type code, number and issue date identify which invoice the three status codes describe. The
     * date arrives as yyyy-MM-dd text, even though RequestValidateUtil also accepts yyyyMMdd on
     * the request side.
     */
    private String fplxdm;
    private String fphm;
    private String kprq;
    /**
     * 发票状态代码
     */
    private String fpztDm;
    /**
     * 发票入账状态代码
     */
    private String fprzztDm;
    /**
     * 发票抵扣状态代码
     */
    private String fpdkztDm;

    public String getFplxdm() {
        return fplxdm;
    }

    public void setFplxdm(String fplxdm) {
        this.fplxdm = fplxdm;
    }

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

    public String getFpztDm() {
        return fpztDm;
    }

    public void setFpztDm(String fpztDm) {
        this.fpztDm = fpztDm;
    }

    public String getFprzztDm() {
        return fprzztDm;
    }

    public void setFprzztDm(String fprzztDm) {
        this.fprzztDm = fprzztDm;
    }

    public String getFpdkztDm() {
        return fpdkztDm;
    }

    public void setFpdkztDm(String fpdkztDm) {
        this.fpdkztDm = fpdkztDm;
    }
}
