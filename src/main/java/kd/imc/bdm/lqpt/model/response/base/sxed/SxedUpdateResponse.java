/*
 * Holds the reply of a quota validity change. It gives the month the quota belongs to and its new
 * usage period, all as text.
 */
package kd.imc.bdm.lqpt.model.response.base.sxed;

/**
 * 调整授信额度有效期响应（TZSXEDYXQ），解密后的报文：
 * {"returncode": "00", "returnmsg": "...", "sxedsq": "所属期 yyyy-MM",
 *  "syqjq": "使用期间起 yyyy-MM-dd", "syqjz": "使用期间止 yyyy-MM-dd"}
 */
public class SxedUpdateResponse {

    /**
     * The quota month is yyyy-MM text, while syqjq and syqjz are full yyyy-MM-dd dates.
     */
    private String sxedsq;
    private String syqjq;
    private String syqjz;

    public String getSxedsq() {
        return sxedsq;
    }

    public void setSxedsq(String sxedsq) {
        this.sxedsq = sxedsq;
    }

    public String getSyqjq() {
        return syqjq;
    }

    public void setSyqjq(String syqjq) {
        this.syqjq = syqjq;
    }

    public String getSyqjz() {
        return syqjz;
    }

    public void setSyqjz(String syqjz) {
        this.syqjz = syqjz;
    }
}
