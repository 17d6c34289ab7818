/*
 * Unchecked exception for failed requests that keeps the underlying cause attached for callers to
 * inspect.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 消息（接口请求）异常，保留引起异常的原因供调用方判断超时、协议错误等
 */
public class MsgException extends RuntimeException {

    public MsgException(String message, Throwable cause) {
        super(message, cause);
    }
}
