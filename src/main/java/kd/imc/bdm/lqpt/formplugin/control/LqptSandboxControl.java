/*
 * Fills the sandbox control page and the virtual-unit page from two configuration types read
 * through ImcConfigUtil, so each shows whatever that cached map holds. Text values go straight
 * into the model. Primary keys are loaded as base data objects first. Blank or missing values
 * leave the page field untouched.
 */
package kd.imc.bdm.lqpt.formplugin.control;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企沙箱控制页面的初始化：把 LqptSandboxControlPlugin 保存的参数配置填回页面。
 * <ul>
 * <li>bdm_lqpt_sandbox_control：control_url、leqiid、leqisecret、ssjswjgdm 为文本，
 * nsrsbh 为接入纳税人（bdm_enterprise_baseinfo）的主键。</li>
 * <li>bdm_lqpt_sandbox_visualization：virtual_leqiId、virtual_taxno、virtual_taxname 填入
 * xndwleqiid、xndwnsrsbh、xndwnsrmc，virtual_org（bdm_org 主键）填入 virtualorg。</li>
 * </ul>
 */
public class LqptSandboxControl {

    private static final String[] CONTROL_TEXT_KEYS = {"control_url", "leqiid", "leqisecret", "ssjswjgdm"};

    public void initSandBoxControlParam(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Map<String, String> params = ImcConfigUtil.getValue("bdm_lqpt_sandbox_control");
        for (String key : CONTROL_TEXT_KEYS) {
            // Each key is both the configuration item name and the page field name.
            if (StringUtils.isNotBlank(params.get(key))) {
                model.setValue(key, params.get(key));
            }
        }
        // nsrsbh holds a bdm_enterprise_baseinfo primary key, not a tax number, so it is set as a
        // loaded object.
        setBaseData(model, "nsrsbh", params.get("nsrsbh"), "bdm_enterprise_baseinfo");
    }

    public void initSandBoxVirtualParam(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Map<String, String> params = ImcConfigUtil.getValue("bdm_lqpt_sandbox_visualization");
        setText(model, "xndwleqiid", params.get("virtual_leqiId"));
        setText(model, "xndwnsrsbh", params.get("virtual_taxno"));
        setText(model, "xndwnsrmc", params.get("virtual_taxname"));
        setBaseData(model, "virtualorg", params.get("virtual_org"), "bdm_org");
    }

    private void setText(IDataModel model, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            model.setValue(key, value);
        }
    }

    private void setBaseData(IDataModel model, String key, String pk, String entity) {
        // isNumeric rejects null, empty, signed and decimal text. A digit string beyond long's
        // range would make Long.valueOf throw.
        if (StringUtils.isNumeric(pk)) {
            model.setValue(key, BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), entity));
        }
    }
}
