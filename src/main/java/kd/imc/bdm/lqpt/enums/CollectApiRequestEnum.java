/*
 * Maps an api_type string to the LQPT request class used to build that call. Both current types
 * share InvoiceStatusQueryRequest.
 */
package kd.imc.bdm.lqpt.enums;

import kd.imc.bdm.lqpt.constant.LqptInterfaceConstant;
import kd.imc.bdm.lqpt.model.request.base.collect.InvoiceStatusQueryRequest;

/**
 * 采集接口类型（api_type）与乐企请求类的对应
 */
public enum CollectApiRequestEnum {

    /**
     * 发票状态信息查询
     */
    FPZTXXCX(LqptInterfaceConstant.INVOICE_STATUS_QUERY, InvoiceStatusQueryRequest.class),

    /**
     * 发票状态信息查询（单独限流的调用方）
     */
    FPZTXXCX_SIM(LqptInterfaceConstant.INVOICE_STATUS_QUERY_SIM, InvoiceStatusQueryRequest.class);

    private final String type;

    private final Class<?> clazz;

    CollectApiRequestEnum(String type, Class<?> clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    /**
     * 按接口类型取请求类，未知类型为 null
     */
    public static Class<?> getClazzByType(String type) {
        for (CollectApiRequestEnum value : values()) {
            // The scan uses value.type as the receiver, so a null or unknown type returns null
            // rather than throwing.
            if (value.type.equals(type)) {
                return value.clazz;
            }
        }
        return null;
    }
}
