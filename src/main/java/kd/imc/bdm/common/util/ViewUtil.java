/*
 * Opens a form as a modal dialog, with optional custom parameters and a close callback routed to
 * the calling plugin.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具
 */
public class ViewUtil {

    /**
     * 以模态对话框打开表单，关闭时回调插件的 closedCallBack（actionId 为回调标识）
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
            String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // A null map is allowed. Otherwise its entries are copied into the show parameter.
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // actionId lets the plugin tell which dialog closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
