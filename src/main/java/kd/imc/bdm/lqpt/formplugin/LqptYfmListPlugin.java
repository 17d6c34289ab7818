/*
 * Serves as both the list plugin and the dialog plugin for collecting invoice-number segments. On
 * the list, the collectinvoiceno item checks permission and opens bdm_lqpt_invoicenocollect as a
 * modal form, and any close of that form refreshes the list. In the dialog, picking an org fills
 * taxno from the org's sale info. btnok then validates the count and tax number, checks that the
 * tax number has the lqpt channel, asks InvoiceNoService to collect, and closes only on success.
 */
package kd.imc.bdm.lqpt.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * 号段领用，动态表单插件
 */
public class LqptYfmListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("collectinvoiceno".equals(evt.getOperationKey())) {
            // Permission is checked before the form is built, so a user without
            // LQPT_COLLECT_INVOICENO never gets the dialog.
            PermissionHelper.checkPermission(this, ImcPermItemEnum.LQPT_COLLECT_INVOICENO);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bdm_lqpt_invoicenocollect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback is keyed by the toolbar item, but closedCallBack ignores the key.
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getItemKey());
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String taxNo = (String) this.getModel().getValue("taxno");
            int collectsize = (Integer) this.getModel().getValue("collectsize");
            // Accepts 1 to 1000 inclusive: 0 and 1001 are rejected and 1000 passes.
            if (collectsize <= 0 || collectsize > 1000) {
                this.getView().showErrorNotification(ResManager.loadKDString("领用张数范围（0,1000]。", "LqptYfmListPlugin_1", "imc-bdm-lqpt"));
                return;
            }
            if (StringUtils.isBlank(taxNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“纳税人识别号”不能为空。", "LqptYfmListPlugin_2", "imc-bdm-lqpt"));
                return;
            }
            // The blank check above ensures isLqptChannel is only called with a non-blank tax
            // number.
            boolean isLqpt = EnterpriseHelper.isLqptChannel(taxNo);
            if (!isLqpt) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织没有乐企开票通道。", "LqptYfmListPlugin_0", "imc-bdm-lqpt"));
                return;
            }
            InvoiceNoService invoiceNoService = new InvoiceNoService();
            boolean collectFlag = invoiceNoService.collectInvoiceNoByHandler(taxNo, collectsize);
            // On failure the dialog stays open with its values, so the user can retry.
            if (!collectFlag) {
                this.getView().showErrorNotification(ResManager.loadKDString("“号段领用”失败，稍后重试。", "LqptYfmListPlugin_3", "imc-bdm-lqpt"));
                return;
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("orginfo".equals(name)) {
            DynamicObject orginfo = (DynamicObject) this.getModel().getValue("orginfo");
            // Every change of orginfo overwrites taxno with that org's sale tax number, including
            // any value typed by hand; a cleared org clears it.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orginfo == null ? null : orginfo.getLong("id"));
            this.getModel().setValue("taxno", saleInfo.getSaleTaxNo());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Refreshes after every close, whether or not a collection succeeded.
        this.getView().invokeOperation("refresh");
    }
}
