/*
 * Toolbar buttons each run a fixed scenario against invoice-related forms and helpers. One button
 * fills the model from a blank sim_red_info object, calls permission and download-center helpers,
 * and opens a tax class list inside the taxtypecode container. Another opens bdm_vehicle_auth as a
 * modal with two fixed custom parameters. A third saves a tax city and an enterprise base info
 * record, then opens the e-invoice account editor with parameters that point at them. Any
 * exception is shown as a tip notification instead of propagating.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.ViewUtil;

@Deprecated
public class PremissionTestPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Dispatches on the toolbar item key. Keys other than the three handled ones do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            String key = evt.getItemKey();
            if ("baritemap2".equals(key)) {
                ModelUtil.setModelAndEntryValueFromDynamicObject(BusinessDataServiceHelper.newDynamicObject("sim_red_info"), this);
                PermissionHelper.getAllPermOrgs(this.getView(),"bdm_unit_test", ImcPermItemEnum.ITEM_VIEW.getPermId());
                DownLoadCenterHelper.saveDownLoadCenter(this.getView(), "id", 3, new Date());
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("er_taxclasscode_queto", false);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("taxtypecode");
                CloseCallBack closeCallBack = new CloseCallBack(this, "tax_close");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if ("baritemap".equals(key)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bdm_vehicle_auth");
                formShowParameter.getCustomParams().put("ewm", "ewm");
                formShowParameter.getCustomParams().put("unittest", "unittest");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            } else if ("baritemap3".equals(key)) {
                // The tax number is built once and reused for both the saved base info record and
                // the taxno parameter. The city name passed to createTaxCity matches the cityname
                // parameter, so the dialog opens against records saved just before it.
                String taxNo = buildTaxNo("test");
                createTaxCity("testshenzhen", "0755");
                createEnterpriseBaseInfo(taxNo, "2");
                Map<String, Object> customParams = new HashMap<>(8);

                customParams.put("name", "test");
                customParams.put("taxno", taxNo);
                customParams.put("cityname", "testshenzhen");
                Map<String, Object> item = new HashMap<>();
                item.put("channeltype", "1");
                item.put("account", "ACC_1");
                item.put("isdefault", "1");
                item.put("defaultbusiness", "2");
                // The account row is passed under the item key as a JSON string rather than as a
                // map.
                customParams.put("item", SerializationUtils.toJsonString(item));
                ViewUtil.openDialog(this, customParams, "bdm_einvoice_account_edit", "bdm_einvoice_account_edit");
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Appends System.nanoTime to a fixed prefix, so buildTaxNo("test") yields UT_EACC_test_
     * followed by the current nanosecond counter, which differs between calls as long as the
     * counter has advanced.
     */
    private static String buildTaxNo(String suffix) {
        return "UT_EACC_" + suffix + "_" + System.nanoTime();
    }

    /**
     * Creates and saves a bdm_enterprise_baseinfo record with a fresh global id. Its number is the
     * tax number and its name adds a UT_ prefix, giving for example UT_UT_EACC_test_ followed by
     * the counter.
     */
    private static void createEnterpriseBaseInfo(String taxNo, String issueChannel) {
        DynamicObject baseInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        baseInfo.set("id", DBServiceHelper.genGlobalLongId());
        baseInfo.set("number", taxNo);
        baseInfo.set("name", "UT_" + taxNo);
        baseInfo.set("issuechannel", issueChannel);
        ImcSaveServiceHelper.save(baseInfo);
    }

    /**
     * Creates and saves a bdm_tax_city_info record with a fresh global id and returns the saved
     * object.
     */
    private static DynamicObject createTaxCity(String name, String number) {
        DynamicObject taxCity = BusinessDataServiceHelper.newDynamicObject("bdm_tax_city_info");
        taxCity.set("id", DBServiceHelper.genGlobalLongId());
        taxCity.set("name", name);
        taxCity.set("number", number);
        ImcSaveServiceHelper.save(taxCity);
        return taxCity;
    }
}
