/*
 * Carries the outcome of one LQPT call: the error code and description, the request serial, and
 * the parsed business data. Two flags tell a refusal by LQPT apart from a call that may or may not
 * have reached it. The ErrorCode constructors build failure results from a platform error code.
 */
package kd.imc.bdm.lqpt.model.response;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

/**
 * 乐企调用结果：errcode 为 0000 表示成功，69 开头为乐企返回的错误，其余见 LqptErrorCode。
 */
public class LqptResponse implements Serializable {

    private static final String SUCCESS_CODE = "0000";

    /**
     * 错误码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

    /**
     * 乐企请求流水号
     */
    private String requestId;

    /**
     * 业务数据（响应类实例或其列表）
     */
    private Object data;

    /**
     * 是否乐企业务失败（乐企已受理并明确拒绝）
     */
    private boolean businessFail;

    /**
     * 请求是否已发往乐企（超时等情况下乐企可能已处理）
     */
    private boolean requestLq;

    public LqptResponse() {
    }

    public LqptResponse(ErrorCode errorCode) {
        this(errorCode, false);
    }

    /**
     * requestLq true marks a failure after the request was sent, when LQPT may already have acted
     * on it.
     */
    public LqptResponse(ErrorCode errorCode, boolean requestLq) {
        this.errcode = errorCode.getCode();
        this.description = errorCode.getMessage();
        this.requestLq = requestLq;
    }

    /**
     * Only an exact match on 0000 counts as success. A null errcode, as left by the no-arg
     * constructor, counts as failure.
     */
    public boolean success() {
        return SUCCESS_CODE.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Object getData() {
        return data;
    }

    /**
     * data is untyped, so callers cast it to the response class or to a List of it.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public boolean isBusinessFail() {
        return businessFail;
    }

    public void setBusinessFail(boolean businessFail) {
        this.businessFail = businessFail;
    }

    public boolean isRequestLq() {
        return requestLq;
    }

    public void setRequestLq(boolean requestLq) {
        this.requestLq = requestLq;
    }
}
