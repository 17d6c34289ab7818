/*
 * Sends the form's text fields to invoice-side services on toolbar clicks and writes the replies
 * back to the response field. The baritemap item builds a goods query from four fields and stores
 * either the matched goods as JSON, plus smart info in response1, or the error description. The
 * three sync items each parse the syncparam field as JSON, call a method on a new sync service
 * instance and store the returned JSON in response.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.GoodsInfoResponse;
import kd.imc.bdm.common.model.GoodsInfoRuquest;
import kd.imc.bdm.common.service.AllEleAccountSyncServiceImpl;
import kd.imc.bdm.common.service.OpenInvoiceService;

@Deprecated
public class ManualGoodsQueryFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Unknown keys fall to the default branch and leave the model unchanged.
        switch (itemKey) {
            case "baritemap":
                String goodsName = (String) this.getModel().getValue("goodsname");
                String spbm = (String) this.getModel().getValue("spbm");
                String orgnumber = (String) this.getModel().getValue("orgnumber");
                String taxrate = (String) this.getModel().getValue("taxrate");
                GoodsInfoRuquest request = new GoodsInfoRuquest();
                request.setSpbm(spbm);
                request.setOrgNumber(orgnumber);
                request.setGoodsName(goodsName);
                request.setTaxRate(taxrate);
                GoodsInfoResponse goodsInfoResponse = new OpenInvoiceService().queryGoodsInfoByFpyAndEpInfoRule(request);
                // Only an error code equal to the success code counts as success. Any other code
                // puts the service's description into the same response field, so that field shows
                // either the goods list or the error text.
                if (ErrorType.SUCCESS.getCode().equals(goodsInfoResponse.getErrorCode())) {
                    this.getModel().setValue("response", JSONObject.toJSONString(goodsInfoResponse.getGoodsInfos()));
                    this.getModel().setValue("response1", goodsInfoResponse.getSmartInfos());
                } else {
                    this.getModel().setValue("response", goodsInfoResponse.getDescription());
                }
                // Only this branch refreshes the response control explicitly after setting its
                // value.
                this.getView().updateView("response");
                break;
            case "querysyncresult":
                String syncparam = (String) this.getModel().getValue("syncparam");
                // The syncparam text is parsed as a JSON object and passed as is to
                // querySyncResult, whose result is written back as a JSON string.
                JSONObject syncObject = JSONObject.parseObject(syncparam);
                JSONObject result = new AllEleAccountSyncServiceImpl().querySyncResult(syncObject);
                this.getModel().setValue("response", result.toJSONString());
                break;
            case "syncaccount":
                String syncparam2 = (String) this.getModel().getValue("syncparam");
                // syncaccount and syncsingleaccount repeat the querysyncresult steps and differ
                // only in the service method they call.
                JSONObject syncObject2 = JSONObject.parseObject(syncparam2);
                JSONObject result2 = new AllEleAccountSyncServiceImpl().syncAccount(syncObject2);
                this.getModel().setValue("response", result2.toJSONString());
                break;
            case "syncsingleaccount":
                String syncparam3 = (String) this.getModel().getValue("syncparam");
                JSONObject syncObject3 = JSONObject.parseObject(syncparam3);
                JSONObject result3 = new AllEleAccountSyncServiceImpl().syncSingleAccount(syncObject3);
                this.getModel().setValue("response", result3.toJSONString());
                break;
            default:
                break;
        }

    }
}
