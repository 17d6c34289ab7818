/*
 * Checks each record before a credit-limit sync: nsrsbh must be filled and must pass
 * EnterpriseHelper.isLqptChannel.
 */
package kd.imc.bdm.lqpt.formplugin.op.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.EnterpriseHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 授信额度同步前的基础校验：每条记录的纳税人识别号须为乐企开票通道企业的税号
 */
public class LqptSxedBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Every record is checked and gets at most one message. The channel check runs only for
        // non-blank numbers.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String nsrsbh = dataEntity.getDataEntity().getString("nsrsbh");
            if (StringUtils.isBlank(nsrsbh)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("纳税人识别号为空。", "LqptSxedBaseValidator_0", "imc-bdm-lqpt"));
            } else if (!EnterpriseHelper.isLqptChannel(nsrsbh)) {
                // The tax number is inserted into the localised text through %s.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税号%s没有乐企开票通道。", "LqptSxedBaseValidator_1", "imc-bdm-lqpt"), nsrsbh));
            }
        }
    }
}
