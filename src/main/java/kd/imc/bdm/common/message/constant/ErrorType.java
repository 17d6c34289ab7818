/*
 * Result codes compared with a response's errcode: "0000" means success and "9999" means failure.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 接口返回的错误类型
 */
public enum ErrorType {

    SUCCESS("0000"),

    FAIL("9999");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
