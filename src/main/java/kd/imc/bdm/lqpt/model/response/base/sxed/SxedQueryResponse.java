/*
 * Holds the decrypted reply of a monthly quota query. The month and the overall flag are text, and
 * the four amounts are BigDecimal values bound from JSON numbers. Nothing here relates the amounts
 * to each other.
 */
package kd.imc.bdm.lqpt.model.response.base.sxed;

import java.math.BigDecimal;

/**
 * 查询授信额度响应（CXSXED），解密后的报文：
 * {"returncode": "00", "returnmsg": "...", "nsrsbh": "...",
 *  "sq": "所属月份 yyyy-MM",
 *  "ztsxbz": "整体授信标志",
 *  "bysxed": 本月授信额度, "kysyed": 可用剩余额度（未下载）,
 *  "yxzed": 已下载总额度, "yxzwsyed": 已下载未使用额度}
 * 金额为数字。
 */
public class SxedQueryResponse {

    /**
     * The month arrives as yyyy-MM, e.g. "2024-05", while Fixture.quota looks stored rows up by
     * yyyyMM, e.g. "202405".
     */
    private String sq;
    private String ztsxbz;
    /**
     * BigDecimal keeps the scale it was bound with, so 100.00 and 100 are not equal(); compare
     * with compareTo, as Fixture.eq does by stripping trailing zeros.
     */
    private BigDecimal bysxed;
    private BigDecimal kysyed;
    private BigDecimal yxzed;
    private BigDecimal yxzwsyed;

    public String getSq() {
        return sq;
    }

    public void setSq(String sq) {
        this.sq = sq;
    }

    public String getZtsxbz() {
        return ztsxbz;
    }

    public void setZtsxbz(String ztsxbz) {
        this.ztsxbz = ztsxbz;
    }

    public BigDecimal getBysxed() {
        return bysxed;
    }

    public void setBysxed(BigDecimal bysxed) {
        this.bysxed = bysxed;
    }

    public BigDecimal getKysyed() {
        return kysyed;
    }

    public void setKysyed(BigDecimal kysyed) {
        this.kysyed = kysyed;
    }

    public BigDecimal getYxzed() {
        return yxzed;
    }

    public void setYxzed(BigDecimal yxzed) {
        this.yxzed = yxzed;
    }

    public BigDecimal getYxzwsyed() {
        return yxzwsyed;
    }

    public void setYxzwsyed(BigDecimal yxzwsyed) {
        this.yxzwsyed = yxzwsyed;
    }
}
