/*
 * Moves an amount of credit limit between the available balance and the downloaded-but-unused
 * balance, in the direction set by sqlx. The log keyword is the tax number.
 */
package kd.imc.bdm.lqpt.model.request.base.sxed;

import java.math.BigDecimal;

import kd.imc.bdm.lqpt.annotation.LqAbilityAnnotation;
import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

/**
 * 下载/退回授信额度（能力 202007，服务 XZTHSXED）。
 * 请求体：{"nsrsbh": "纳税人识别号", "ptbh": "使用单位平台编号",
 *          "sqed": 申请额度（数字）, "sqlx": "申请类型：0 下载，1 退回"}
 * 下载时额度从可用剩余额度转入已下载未使用额度，退回时反向。响应见 SxedDownLoadResponse。
 */
@LqAbilityAnnotation(ability = LqptInterfaceConstant.ABILITY_KAIPIAO, service = LqptInterfaceConstant.INTERFACE_XZTHSXED)
public class SxedDownLoadRequest extends LqptRequest {

    /**
     * 使用单位平台编号
     */
    private String ptbh;

    /**
     * 申请额度
     */
    private BigDecimal sqed;

    /**
     * 申请类型 0 下载 1 退回
     */
    private String sqlx;

    public String getPtbh() {
        return ptbh;
    }

    public void setPtbh(String ptbh) {
        this.ptbh = ptbh;
    }

    public BigDecimal getSqed() {
        return sqed;
    }

    /**
     * BigDecimal keeps the amount exact, and Jackson writes it as a JSON number rather than a
     * string.
     */
    public void setSqed(BigDecimal sqed) {
        this.sqed = sqed;
    }

    public String getSqlx() {
        return sqlx;
    }

    /**
     * sqlx is text, so the values sent are "0" and "1", not integers.
     */
    public void setSqlx(String sqlx) {
        this.sqlx = sqlx;
    }

    @Override
    public String GETReqKeyword() {
        return this.getNsrsbh();
    }
}
