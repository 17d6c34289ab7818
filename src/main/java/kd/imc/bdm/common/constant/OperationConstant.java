/*
 * Turns an operation result into one error text for display. Messages of failed or validation
 * items are joined one per line, and the result's own message is used only when no item message is
 * usable.
 */
package kd.imc.bdm.common.constant;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作相关常量及工具
 */
public class OperationConstant {

    /**
     * 取操作结果的错误信息：有校验/错误明细时逐条拼接（每条一行），否则取结果的提示信息
     */
    public static String getErrorMsg(OperationResult operationResult) {
        if (operationResult == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (info == null || StringUtils.isBlank(info.getMessage())) {
                    continue;
                }
                // A separator goes only between messages, so items "A", blank and "B" yield "A", a
                // line separator, then "B", with nothing trailing.
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(info.getMessage());
            }
        }
        if (sb.length() == 0 && StringUtils.isNotBlank(operationResult.getMessage())) {
            sb.append(operationResult.getMessage());
        }
        return sb.toString();
    }
}
