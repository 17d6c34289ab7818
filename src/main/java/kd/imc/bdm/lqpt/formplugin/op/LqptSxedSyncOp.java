/*
 * Synchronizes credit-quota records (bdm_lqpt_sxed) as a server operation. Every field of the
 * entity is loaded first, and LqptSxedBaseValidator checks the records. Inside the transaction,
 * each record is then queried by its nsrsbh and post-processed by SxedService. A failure on one
 * record is logged against that record's primary key, and the loop moves on to the next.
 */
package kd.imc.bdm.lqpt.formplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.formplugin.op.validator.LqptSxedBaseValidator;
import kd.imc.bdm.lqpt.service.SxedService;

/**
 * 授信额度同步功能
 */
public class LqptSxedSyncOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loading every field lets SxedService read and write any property, not only those shown
        // on the list.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("bdm_lqpt_sxed", true));
    }

    // 授信额度基础校验器
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new LqptSxedBaseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] sxeds = e.getDataEntities();
        SxedService sxedService = new SxedService();
        for (DynamicObject sxed : sxeds) {
            try {
                String nsrsbh = sxed.getString("nsrsbh");
                // querySxed runs before afterQuerySxed for the same record and tax number.
                sxedService.querySxed(nsrsbh, sxed);
                sxedService.afterQuerySxed(nsrsbh,sxed);
            } catch (Exception ex) {
                // The exception is caught per record, so its message goes into the operation
                // result while the other records still sync.
                this.operationResult.addErrorInfo(new ValidationErrorInfo("", sxed.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), ResManager.loadKDString("发票云", "LqptSxedSyncOp_1", "imc-bdm-lqpt"), ex.getMessage(), ErrorLevel.Error));
            }
        }
    }
}
