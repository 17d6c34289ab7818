/*
 * Holds the usage period returned when quota is downloaded or returned. Both bounds are yyyy-MM-dd
 * text.
 */
package kd.imc.bdm.lqpt.model.response.base.sxed;

/**
 * 下载/退回授信额度响应（XZTHSXED），解密后的报文：
 * {"returncode": "00", "returnmsg": "...",
 *  "syqjq": "额度使用期间起 yyyy-MM-dd", "syqjz": "额度使用期间止 yyyy-MM-dd"}
 */
public class SxedDownLoadResponse {

    /**
     * Start and end of the usage period, kept as text; no check here ensures the start is not
     * after the end.
     */
    private String syqjq;
    private String syqjz;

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
