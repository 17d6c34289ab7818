/*
 * Maps data statuses of bills and base data to their stored codes; the audited status is stored as
 * "C".
 */
package kd.imc.bdm.common.constant;

/**
 * 单据（基础资料）数据状态
 */
public enum BillStatusEnum {

    /**
     * 已审核
     */
    AUDIT_SUCCESS("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
