/*
 * Holds the range of invoice numbers granted by a batch numbering call.
 */
package kd.imc.bdm.lqpt.model.response.base;

/**
 * 全电发票批量赋码响应（QDFPPLFM），解密后的报文：
 * {"returncode": "00", "returnmsg": "...",
 *  "fpqshm": "发票起始号码", "fpzzhm": "发票终止号码", "lysl": 领用数量（整数）}
 * 号码为 20 位数字串，前两位为年份（yy），fpzzhm - fpqshm + 1 = lysl。
 */
public class InvoiceNoResponse {

    /**
     * The numbers stay as String because a 20-digit value can exceed long's range. Example:
     * numbers ending in 0001 and 0010 give lysl 10, since 10 - 1 + 1 = 10.
     */
    private String fpqshm;
    private String fpzzhm;
    private Integer lysl;

    public String getFpqshm() {
        return fpqshm;
    }

    public void setFpqshm(String fpqshm) {
        this.fpqshm = fpqshm;
    }

    public String getFpzzhm() {
        return fpzzhm;
    }

    public void setFpzzhm(String fpzzhm) {
        this.fpzzhm = fpzzhm;
    }

    public Integer getLysl() {
        return lysl;
    }

    public void setLysl(Integer lysl) {
        this.lysl = lysl;
    }
}
