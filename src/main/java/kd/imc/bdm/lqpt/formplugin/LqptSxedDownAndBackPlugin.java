/*
 * Shows a modal dialog for downloading or returning part of a credit-quota record (bdm_lqpt_sxed),
 * found by the "pk" custom parameter, with the "operateKey" parameter choosing the direction.
 * afterCreateNewData loads the record, fills applyquota with kysyed for a download or yxzwsyed for
 * a return, caches the rounded limit and sets the title. click checks the entered amount against
 * that cached limit and, if it fits, returns the amount and direction to the opening form.
 * afterCreateNewData must run before click, since click parses the cached string.
 */
package kd.imc.bdm.lqpt.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 授信额度下载、退回，动态表单页面
 **/
public class LqptSxedDownAndBackPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // click never checks the source key, so registering only btnok keeps other controls out of
        // it.
        this.addClickListeners("btnok");
    }


    /**
     * 新建数据后，按操作类型初始化默认额度和页面标题
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object pk = customParams.get("pk");
        DynamicObject sxed = BusinessDataServiceHelper.loadSingle(pk, "bdm_lqpt_sxed");
        // Any operateKey other than "down", including a missing one, is treated as a return.
        boolean isDown = "down".equals(customParams.get("operateKey"));

        //按操作类型取默认额度，缓存值保留两位小数。
        BigDecimal applyquota;
        //下载
        if (isDown) {
            applyquota = sxed.getBigDecimal("kysyed");
        } else {
            //退回
            applyquota = sxed.getBigDecimal("yxzwsyed");
        }

        // Half-up rounding caches 1234.565 as "1234.57". click() checks the
        // entered amount against this cached string, not against the record, so the limit stays
        // fixed while the form is open.
        this.getPageCache().put("applyquota", applyquota.setScale(2, RoundingMode.HALF_UP).toPlainString());
        this.getModel().setValue("applyquota", applyquota);
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("授信额度%1$s", "LqptSxedDownAndBackPlugin_6", "imc-bdm-lqpt"), isDown ? ResManager.loadKDString("下载", "LqptSxedDownAndBackPlugin_1", "imc-bdm-lqpt") : ResManager.loadKDString("退回", "LqptSxedDownAndBackPlugin_2", "imc-bdm-lqpt"))));
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        boolean isDown = "down".equals(customParams.get("operateKey"));
        BigDecimal applyQuota = (BigDecimal) this.getModel().getValue("applyquota");
        //可申请额度
        BigDecimal canApplyQuota = new BigDecimal(this.getPageCache().get("applyquota"));
        // Only an amount strictly above the limit is rejected: with a cached "1234.57", 1234.57
        // passes and 1234.58 fails.
        if (applyQuota.compareTo(canApplyQuota) > 0) {
            String title = isDown ? ResManager.loadKDString("下载", "LqptSxedDownAndBackPlugin_1", "imc-bdm-lqpt") : ResManager.loadKDString("退回", "LqptSxedDownAndBackPlugin_2", "imc-bdm-lqpt");
            // The direction word fills both the first and second placeholders, and the limit fills
            // the third.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("超过可%1$s额度，剩余可%2$s额度为：%3$s。", "LqptSxedDownAndBackPlugin_7", "imc-bdm-lqpt"), title, title, canApplyQuota.setScale(2, RoundingMode.HALF_UP)));
            return;
        }
        // The map sent back still holds the incoming pk and operateKey, alongside applyquota and
        // isDown.
        customParams.put("applyquota", this.getModel().getValue("applyquota"));
        customParams.put("isDown", isDown);
        // Data is returned before close so that the parent's close callback can read it.
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }
}
