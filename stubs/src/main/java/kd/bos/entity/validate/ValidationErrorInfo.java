// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    /**
     * Only pkValue and message are kept; the host keeps the other arguments too.
     */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
                               String validationRuleId, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
