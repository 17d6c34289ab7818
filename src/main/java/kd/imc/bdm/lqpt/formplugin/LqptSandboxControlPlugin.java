/*
 * Form plugin for a sandbox test page that sends control requests to a configured service and
 * keeps some of the returned test data. Every toolbar click first passes the config gate in
 * beforeItemClick. itemClick then sends the key to one handler, which checks form fields and
 * builds a JSON body. The handler posts that body through requestSandbox, which encrypts it with
 * the leqisecret field and decrypts the reply. Several handlers replace rows of config type
 * bdm_lqpt_sandbox_visualization in invsm_param_configuration, each under its own key prefix.
 * input_init reads the virtual_leqiId row that virtualinit writes, so virtualinit must run first.
 */
package kd.imc.bdm.lqpt.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.lqpt.formplugin.control.LqptSandboxControl;
import kd.imc.bdm.lqpt.service.SxedService;
import kd.imc.bdm.lqpt.service.TaxpayerService;
import kd.imc.bdm.lqpt.utils.SM4Util;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.StringEntity;

/**
 * @desc 乐企测试插件
 */
public class LqptSandboxControlPlugin extends AbstractFormPlugin {

    /**
     * Records the request headers, the plain and encrypted request text, the raw and decrypted
     * replies, and the lists taken from replies.
     */
    private static final Log logger = LogFactory.getLog(LqptSandboxControlPlugin.class);

    /**
     * Runs once for a new form model; the setup is handed to LqptSandboxControl, with the
     * parameter step running before the virtual unit step.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        LqptSandboxControl lqptSandboxControl = new LqptSandboxControl();
        //设置参数
        lqptSandboxControl.initSandBoxControlParam(this);
        // 初始化虚拟单位的信息
        lqptSandboxControl.initSandBoxVirtualParam(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // These toolbars are the only controls whose item clicks reach beforeItemClick and
        // itemClick; the item keys inside them are matched in itemClick's switch.
        addItemClickListeners("advcontoolbarap5", "advcontoolbarap", "advcontoolbarap4", "advcontoolbarap1",
                "advcontoolbarap2", "advcontoolbarap6", "advcontoolbarap3", "advcontoolbarap7", "advcontoolbarap8", "advcontoolbarap9");
    }

    /**
     * Every registered toolbar click passes through this gate. Any config value other than exactly
     * "1", including an absent one, cancels the event, so itemClick never runs.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String sxcsbz = ImcConfigUtil.getValue("bdm_lqpt", "sxcsbz");
        if (!"1".equals(sxcsbz)) {
            getView().showTipNotification(ResManager.loadKDString("未配置沙箱测试标识，请配置后再进行调用控制服务。", "LqptSandboxControlPlugin_0", "imc-bdm-lqpt", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 插件切面方法,按钮点击触发
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handlers report bad input by throwing KDBizException; the catch below turns any
        // exception into a tip notification, so a failed step stops without saving anything after
        // the point of failure. Keys not listed are ignored.
        super.itemClick(evt);
        try {
            switch (evt.getItemKey()) {
                case "virtualinit":
                    //虚拟单位初始化
                    virtualEnterpriseInit();
                    break;
                case "init":
                    //初始化
                    init();
                    break;
                case "addsxed":
                    // 增加授信额度
                    addSxed();
                    break;
                case "changestatus":
                    // 变更发票入账抵扣状态
                    changeInvoiceStatus();
                    break;
                case "change":
                    // 变更企业信息
                    changeEnterprise();
                    break;
                case "reset":
                    // 重置企业信息
                    resetEnterprise();
                    break;
                case "input_init":
                    // 初始化获取测试数据
                    cshcjbm();
                    break;
                case "taxperiodset":
                    // 税款所属期设置
                    taxperiodSet();
                    break;
                case "accountinginit":
                    // 获取入账数据
                    accountingInit();
                    break;
                case "crosscitytaxinit":
                    // 初始化跨区域涉税事项数据
                    crosscitytaxInit();
                    break;
                case "certificateinit":
                    // 初始化机动车合格证主信息
                    certificateInit();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Asks the sandbox for certificate data for the nsrsbh number and keeps the first clsbdh
     * returned as the single visualization row clsbdh.
     */
    private void certificateInit() {
        checkParams(false);
        JSONObject requestJson = new JSONObject();
        String hgzztdm = (String) getModel().getValue("hgzztdm");
        if (StringUtils.isBlank(hgzztdm)) {
            throw new KDBizException(ResManager.loadKDString("合格证状态代码不能为空。", "LqptSandboxControlPlugin_102", "imc-bdm-lqpt", new Object[0]));
        }
        requestJson.put("hgzztDm", hgzztdm);
        // kkjjdcfpbz is required and goes into the body under its own field name.
        checkStringParams(requestJson, "kkjjdcfpbz");
        DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");
        requestJson.put("nsrsbh", nsrsbhObj.getString("number"));

        JSONObject jsonObject = requestSandbox(requestJson, "LQSX_SWZJ_GT4_SCJDCHGZXX", "");
        JSONArray clsbdhList = jsonObject.getJSONArray("clsbdhList");
        // An empty or missing list ends the method silently: no notification, and the previous
        // clsbdh row is kept.
        if (clsbdhList == null || clsbdhList.size() == 0) {
            return;
        }
        logger.info("机动车合格证信息：" + clsbdhList.toJSONString());
        JSONObject clsbdhListJSONObject = clsbdhList.getJSONObject(0);

        // Evicts the cached values for this config type, then deletes the old row for the key
        // before saving the new one. Each run therefore leaves one clsbdh row instead of adding a
        // duplicate.
        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_visualization");
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_visualization").and("config_key", "=", "clsbdh").toArray());
        ImcSaveServiceHelper.save(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "clsbdh", clsbdhListJSONObject.getString("clsbdh")));
        getView().showSuccessNotification(ResManager.loadKDString("生成成功", "LqptSandboxControlPlugin_101", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Initializes cross-region data in the sandbox from form fields. It then stores the
     * kqysssxbyglbh that was sent, not a value from the reply, as a visualization row.
     */
    private void crosscitytaxInit() {
        checkParams(false);
        JSONObject requestJson = new JSONObject();
        checkStringParams(requestJson, "djxh");

        checkStringParams(requestJson, "kqysssxbyglbh");
        checkStringParams(requestJson, "sjkqyjyxzqh");
        checkStringParams(requestJson, "sjkqyjyxzqh1");
        // Only qjkqyjyxzqh is optional; when blank it is sent as an empty string, while every
        // other field here throws if blank.
        checkStringParams(requestJson, "qjkqyjyxzqh", false);
        checkStringParams(requestJson, "kqyjyxzjd");
        checkStringParams(requestJson, "kqyjydz");
        // The validity window starts one day before now and ends one year after now; lrrq is
        // today. All three use DateUtils.format's default pattern.
        requestJson.put("kqysssxyxqq", DateUtils.format(DateUtils.addDay(new Date(), -1)));
        requestJson.put("kqysssxyxqz", DateUtils.format(DateUtils.addYear(new Date(), 1)));
        requestJson.put("lrrq", DateUtils.format(new Date()));

        requestSandbox(requestJson, "LQSX_SWZJ_GT4_KQYSSSJSXCSH", "");

        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_visualization");
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_visualization").and("config_key", "=", "kqysssxbyglbh").toArray());
        // The value is read back from requestJson. checkStringParams put it there under its own
        // key, and it was non-blank because the field is required.
        ImcSaveServiceHelper.save(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "kqysssxbyglbh", requestJson.getString("kqysssxbyglbh")));
        getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "LqptSandboxControlPlugin_1", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Initializes an enterprise in the sandbox. The tax number and authority code come from the
     * nsrsbh_init and ssjswjgdm_init fields, not from the nsrsbh basedata field.
     */
    private void init() {
        checkParams(false);
        JSONObject requestJson = createRequestJson();
        checkStringParams(requestJson, "nsrsbh_init");
        // Overwrites the nsrsbh that createRequestJson took from the basedata field, then drops
        // the helper key, so the request carries only the service's field names.
        requestJson.put("nsrsbh", requestJson.getString("nsrsbh_init"));
        requestJson.remove("nsrsbh_init");
        checkStringParams(requestJson, "ssjswjgdm_init");
        requestJson.put("ssjswjgDm", requestJson.getString("ssjswjgdm_init"));
        requestJson.remove("ssjswjgdm_init");
        // The user unit header is resolved from the _init tax number. That number must exist as a
        // direct-channel enterprise, or getLeqiIdByTaxNo throws before any request is sent.
        requestSandbox(requestJson, "LQSX_SWZJ_GT4_QYXXCSH", getLeqiIdByTaxNo(requestJson.getString("nsrsbh")));
        getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "LqptSandboxControlPlugin_1", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Sets the sandbox tax period. It needs no nsrsbh check and sends no user unit id, so
     * requestSandbox uses leqiid for both unit headers.
     */
    private void taxperiodSet() {
        JSONObject json = new JSONObject();
        Date skssq = (Date) getModel().getValue("skssq");
        if (skssq == null) {
            throw new KDBizException(ResManager.loadKDString("“税款所属期”不能为空。", "LqptSandboxControlPlugin_2", "imc-bdm-lqpt", new Object[0]));
        }
        // Only year and month are sent as six digits; the day of the chosen date is dropped.
        json.put("skssq", DateUtils.format(skssq, "yyyyMM"));
        checkStringParams(json, "sqbz");
        requestSandbox(json, "LQSX_SWZJ_GT4_SXFW_SZSKSSQ", "");
        getView().showSuccessNotification(ResManager.loadKDString("税款所属期设置成功", "LqptSandboxControlPlugin_3", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Fetches accounting test data and keeps the first entry of each returned list. All three
     * inputs are optional and are sent as empty strings when blank.
     */
    private void accountingInit() {
        JSONObject requestJson = new JSONObject();
        checkStringParams(requestJson, "kjywrsbh", false);
        checkStringParams(requestJson, "bkjnsrsbh", false);
        checkStringParams(requestJson, "jkdwrnsrsbh", false);

        JSONObject jsonObject = requestSandbox(requestJson, "LQSX_SWZJ_GT4_SXFW_RZXXCSH", "");
        List<DynamicObject> visualizationList = new ArrayList<>(8);
        JSONArray dkdjList = jsonObject.getJSONArray("dkdjwspzList");
        // Each list adds rows only when non-empty. A reply with withholding vouchers but no
        // customs forms saves four rows and no accounting_hgjks rows.
        if (dkdjList != null && dkdjList.size() != 0) {
            logger.info("代扣代缴完税凭证：" + dkdjList.toJSONString());
            JSONObject dkdj = dkdjList.getJSONObject(0);
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_dkdjwspzh", dkdj.getString("dkdjwspzh")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_dkdjwsprq", DateUtils.format(dkdj.getDate("tfrq"), "yyyyMMdd")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_dkdj_kjywrsbh", dkdj.getString("kjywrsbh")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_dkdj_bkjnsrsbh", dkdj.getString("bkjnsrsbh")));
        }
        JSONArray hgjksList = jsonObject.getJSONArray("hgjksList");
        if (hgjksList != null && hgjksList.size() != 0) {
            logger.info("海关缴款书：" + hgjksList.toJSONString());
            JSONObject hgjks = hgjksList.getJSONObject(0);
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_jkdwrnsrsbh", hgjks.getString("jkdwrnsrsbh")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_hgjkshm", hgjks.getString("hgjkshm")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "accounting_hgjksrq", DateUtils.format(hgjks.getDate("tfrq"), "yyyyMMdd")));
        }

        // Deletes every accounting_% row before saving. Keys missing from this reply are therefore
        // cleared, not kept from the previous run.
        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_visualization");
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_visualization").and("config_key", "like", "accounting_%").toArray());
        ImcSaveServiceHelper.save(visualizationList);

        getView().showSuccessNotification(ResManager.loadKDString("入账信息初始化成功", "LqptSandboxControlPlugin_4", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Builds the common body for change and reset, with the tax number read from the taxno field
     * (not nsrsbh) under the service's nsrsbh name. ssjswjgdm is required here.
     */
    private JSONObject createEnterpriseJson() {
        JSONObject json = new JSONObject();
        checkStringParams(json, "taxno");
        // Copies the value under the service's key name and then drops the form's key.
        json.put("nsrsbh", json.getString("taxno"));
        json.remove("taxno");
        String ssjswjgdm = (String) getModel().getValue("ssjswjgdm");
        if (StringUtils.isBlank(ssjswjgdm)) {
            throw new KDBizException(ResManager.loadKDString("省市级税务机关代码不能为空。", "LqptSandboxControlPlugin_5", "imc-bdm-lqpt", new Object[0]));
        }
        json.put("ssjswjgDm", ssjswjgdm);
        return json;
    }

    /**
     * Sends updated enterprise attributes for the taxno enterprise. The user unit header is that
     * enterprise's own leqiid.
     */
    private void changeEnterprise() {
        JSONObject requestJson = createEnterpriseJson();
        checkStringParams(requestJson, "fxnsrlx");
        checkStringParams(requestJson, "xydj");
        checkStringParams(requestJson, "ckqyfldm");
        // remove returns the old value, so each of these lines renames a key in one step, e.g.
        // ckqyfldm to ckqyflDm.
        requestJson.put("ckqyflDm", requestJson.remove("ckqyfldm"));
        checkStringParams(requestJson, "zfjglxdm");
        requestJson.put("zfjglxDm", requestJson.remove("zfjglxdm"));
        checkStringParams(requestJson, "nsrztdm");
        requestJson.put("nsrztDm", requestJson.remove("nsrztdm"));

        String qyhyxzdms = (String) getModel().getValue("qyhyxzdms");
        if (StringUtils.isNotBlank(qyhyxzdms)) {
            // Splits on commas, trims each part and drops empty ones: "A, ,B" gives two items, A
            // and B. If nothing is left, qyhyxzDOList is not sent.
            List<String> qyhyxzdmList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(qyhyxzdms);
            if (CollectionUtils.isNotEmpty(qyhyxzdmList)) {
                JSONArray jsonArray = new JSONArray();
                for (String qyhyxzdm : qyhyxzdmList) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("qyhyxzdm", qyhyxzdm);
                    // Both validity values are fixed literals sent unchanged with every code.
                    itemJson.put("yxqq", 1633838529000L);
                    itemJson.put("yxqz", 4070880000000L);
                    jsonArray.add(itemJson);
                }
                requestJson.put("qyhyxzDOList", jsonArray);
            }
        }

        // These four are optional and are sent as empty strings when blank; hydm is then renamed,
        // so an empty hyDm is still sent.
        checkStringParams(requestJson, "nsryjjb", false);
        checkStringParams(requestJson, "fxnsrbz", false);
        checkStringParams(requestJson, "nsrlx", false);
        checkStringParams(requestJson, "hydm", false);
        requestJson.put("hyDm", requestJson.remove("hydm"));

        requestSandbox(requestJson, "LQSX_SWZJ_GT4_GXQYXX", getLeqiIdByTaxNo(requestJson.getString("nsrsbh")));
        getView().showSuccessNotification(ResManager.loadKDString("变更企业信息成功", "LqptSandboxControlPlugin_6", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Sends only nsrsbh and ssjswjgDm from createEnterpriseJson, with the enterprise's own leqiid
     * as the user unit header.
     */
    private void resetEnterprise() {
        JSONObject requestJson = createEnterpriseJson();
        requestSandbox(requestJson, "LQSX_SWZJ_GT4_CZQYXX", getLeqiIdByTaxNo(requestJson.getString("nsrsbh")));
        getView().showSuccessNotification(ResManager.loadKDString("重置成功", "LqptSandboxControlPlugin_7", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Adds a bdm_lqpt_sandbox_control row holding the current form value of configKey. Basedata
     * fields such as nsrsbh are stored as their primary key text, not their number. Blank values
     * add no row.
     */
    private void createParamConfigObj(List<DynamicObject> list, String configKey) {
        Object value = getModel().getValue(configKey);
        String configValue;
        if (value instanceof DynamicObject) {
            // getPkValue is turned into text because config_value is written as a String.
            configValue = ((DynamicObject) value).getPkValue().toString();
        } else {
            configValue = (String) value;
        }
        if (StringUtils.isBlank(configValue)) {
            return;
        }
        list.add(buildParamConfigObj("bdm_lqpt_sandbox_control", configKey, configValue));
    }

    /**
     * Returns a new, unsaved config row; callers collect these and save them after deleting the
     * old rows for the same keys.
     */
    public DynamicObject buildParamConfigObj(String configType, String configKey, String value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        object.set("config_type", configType);
        object.set("config_key", configKey);
        object.set("config_value", value);
        return object;
    }

    /**
     * Callers run checkParams first, so nsrsbh is set. ssjswjgDm is copied as is and may be null
     * after checkParams(false); init replaces it anyway.
     */
    private JSONObject createRequestJson() {
        JSONObject json = new JSONObject();
        DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");
        json.put("nsrsbh", nsrsbhObj.getString("number"));
        json.put("ssjswjgDm", getModel().getValue("ssjswjgdm"));
        return json;
    }

    /**
     * Fails fast on missing form input before any request is sent. The authority code is checked
     * only when the caller asks, as virtualEnterpriseInit and addSxed do.
     */
    private void checkParams(boolean checkSsjswjgdm) {
        // 必填校验
        // 接入纳税人识别号
        DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");
        if (nsrsbhObj == null) {
            throw new KDBizException(ResManager.loadKDString("接入纳税人识别号不能为空。", "LqptSandboxControlPlugin_8", "imc-bdm-lqpt", new Object[0]));
        }
        if (checkSsjswjgdm) {
            // 省市级税务机关代码
            String ssjswJgdm = (String) getModel().getValue("ssjswjgdm");
            if (StringUtils.isBlank(ssjswJgdm)) {
                throw new KDBizException(ResManager.loadKDString("省市级税务机关代码不能为空。", "LqptSandboxControlPlugin_9", "imc-bdm-lqpt", new Object[0]));
            }
        }
    }

    /**
     * Shorthand for the required case.
     */
    private void checkStringParams(JSONObject json, String key) {
        checkStringParams(json, key, true);
    }

    /**
     * Copies a form text field into json under the same key. A blank required field throws a
     * message built from the control's display name. A blank optional field is sent as an empty
     * string, so the key is always present.
     */
    private void checkStringParams(JSONObject json, String key, boolean isMustInput) {
        String val = (String) getModel().getValue(key);
        if (StringUtils.isBlank(val)) {
            if (isMustInput) {
                // The key must also be a control on the form; its display name is what the user
                // sees in the message.
                FieldEdit control = getControl(key);
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能为空。",
                        "LqptSandboxControlPlugin_10", "imc-bdm-lqpt",  new Object[0]),
                        control.getProperty().getDisplayName().getLocaleValue()));
            } else {
                json.put(key, "");
            }
        } else {
            json.put(key, val);
        }
    }

    /**
     * Sets up the access enterprise and its virtual unit in one pass. The steps are: query the
     * unit, update both enterprise records, attach the virtual enterprise to virtualorg, then
     * replace the virtual_% visualization rows and all control config rows. A failure stops the
     * run, and records saved before that point remain.
     */
    private void virtualEnterpriseInit() {
        checkParams(true);

        // 虚拟企业
        DynamicObject virtualorg = (DynamicObject) getModel().getValue("virtualorg");
        if (virtualorg == null) {
            throw new KDBizException(ResManager.loadKDString("虚拟企业组织不能为空。", "LqptSandboxControlPlugin_11", "imc-bdm-lqpt", new Object[0]));
        }

        // 获取虚拟纳税人信息
        JSONObject resJson = requestSandbox(createRequestJson(), "LQSX_SWZJ_GT4_CXXNQYXX", (String) getModel().getValue("leqiid"));
        JSONArray lqxndwxxArr = resJson.getJSONArray("lqxndwxx");
        if (lqxndwxxArr == null || lqxndwxxArr.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未查询到虚拟单位信息", "LqptSandboxControlPlugin_23", "imc-bdm-lqpt", new Object[0]));
        }
        // Only the first returned unit is used, and its three values are copied into the form
        // fields before anything is saved.
        JSONObject lqxndwxx = lqxndwxxArr.getJSONObject(0);
        String xndwLeqiId = lqxndwxx.getString("xndwLqdwid");
        String xndwNsrmc = lqxndwxx.getString("xndwNsrmc");
        String xndwNsrsbh = lqxndwxx.getString("xndwNsrsbh");

        // 刷新数据
        getModel().setValue("xndwleqiid", xndwLeqiId);
        getModel().setValue("xndwnsrsbh", xndwNsrsbh);
        getModel().setValue("xndwnsrmc", xndwNsrmc);

        // 获取纳税人id
        DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");

        // 更新接入纳税人数据
        DynamicObject epBaseInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", nsrsbhObj.getString("number")).toArray());
        if (epBaseInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到企业信息", "LqptSandboxControlPlugin_12", "imc-bdm-lqpt", new Object[0]));
        }
        // The first load selects only id, so the record is loaded again by primary key to get all
        // fields before editing and saving it.
        epBaseInfo = BusinessDataServiceHelper.loadSingle(epBaseInfo.getPkValue(), "bdm_enterprise_baseinfo");
        // 接入单位
        epBaseInfo.set("enterpriserole", "1");
        // Copies the form's leqiid and leqisecret onto the access enterprise and marks it with
        // role "1" and issuechannel "2".
        epBaseInfo.set("leqiid", getModel().getValue("leqiid"));
        epBaseInfo.set("leqisecret", getModel().getValue("leqisecret"));
        epBaseInfo.set("issuechannel", "2");
        ImcSaveServiceHelper.save(epBaseInfo);

        // 调用初始化
        TaxpayerService taxpayerService = new TaxpayerService();
        // Failures of TaxpayerService.init are swallowed, so the rest of the setup continues and
        // the success message still shows.
        try {
            taxpayerService.init(nsrsbhObj.getString("number"), "1");
        } catch (Exception ignored) {
            // 忽略初始化异常
        }

        // 获取虚拟企业组织
        DynamicObject org = BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("virtualorg")), "bdm_org");

        // 虚拟的企业需要新增
        DynamicObject virtualEnterPrise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", xndwNsrsbh).toArray());
        // Finds the virtual enterprise by its tax number or creates it. As with the access
        // enterprise, an existing record is reloaded in full before editing.
        if (virtualEnterPrise == null) {
            virtualEnterPrise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        } else {
            virtualEnterPrise = BusinessDataServiceHelper.loadSingle(virtualEnterPrise.getPkValue(), "bdm_enterprise_baseinfo");
        }
        virtualEnterPrise.set("name", xndwNsrmc);
        virtualEnterPrise.set("number", xndwNsrsbh);
        virtualEnterPrise.set("org", org);
        Date now = new Date();
        // Both timestamps are reset on every run, even for an existing record.
        virtualEnterPrise.set("createtime", now);
        virtualEnterPrise.set("modifytime", now);
        // 授权方式
        virtualEnterPrise.set("authtype", "5");
        virtualEnterPrise.set("isvoucher", "2");
        // 接入单位
        virtualEnterPrise.set("issuechannel", "2");
        // 乐企ID
        virtualEnterPrise.set("leqiid", lqxndwxx.getString("xndwLqdwid"));
        // 单位角色： 1:接入单位  2:使用单位
        virtualEnterPrise.set("enterpriserole", "2");
        // 关联乐企接入纳税人数据
        virtualEnterPrise.set("accessepinfo", epBaseInfo.getPkValue());
        // The virtual enterprise must be saved before the next steps, because they use its primary
        // key.
        ImcSaveServiceHelper.save(virtualEnterPrise);
        try {
            taxpayerService.init(xndwNsrsbh, "2");
        } catch (Exception ignored) {
            // 忽略初始化异常
        }

        // Creates the bdm_enterprise_info companion record only once; repeat runs leave an
        // existing one untouched.
        if (!QueryServiceHelper.exists("bdm_enterprise_info", new QFilter("epinfo", "=", virtualEnterPrise.getPkValue()).toArray())) {
            DynamicObject epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", virtualEnterPrise.getPkValue());
            ImcSaveServiceHelper.save(epInfo);
        }

        // Points the chosen org at the virtual enterprise and flags it with enterprisemainorg "1".
        org.set("epinfo", virtualEnterPrise.getPkValue());
        org.set("enterprisemainorg", "1");
        ImcSaveServiceHelper.save(org);

        // Receives the org's primary key as a long.
        InputPermissionUtils.savePermission(DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue()));

        List<DynamicObject> visualizationList = new ArrayList<>(8);
        // These four rows let other sandbox steps read the virtual unit. cshcjbm reads
        // virtual_leqiId from here.
        visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "virtual_leqiId", xndwLeqiId));
        visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "virtual_taxno", xndwNsrsbh));
        visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "virtual_taxname", xndwNsrmc));
        visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "virtual_org", org.getPkValue().toString()));
        // Cache eviction, prefix delete and save run in this order, so that only the four new
        // virtual_% rows remain.
        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_visualization");
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_visualization").and("config_key", "like", "virtual_%").toArray());
        ImcSaveServiceHelper.save(visualizationList);

        List<DynamicObject> list = new ArrayList<>(8);
        // Saves the current connection settings as control config rows, skipping blank ones.
        createParamConfigObj(list, "control_url");
        createParamConfigObj(list, "leqiid");
        createParamConfigObj(list, "leqisecret");
        createParamConfigObj(list, "nsrsbh");
        createParamConfigObj(list, "ssjswjgdm");
        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_control");
        // All rows of the control type are deleted, not just these five keys.
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_control").toArray());
        ImcSaveServiceHelper.save(list);

        getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "LqptSandboxControlPlugin_1", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Adds credit to the enterprise in the sandbox, then tries to refresh the stored credit data.
     * The amount must be greater than zero: null or 0 throws before any request is sent.
     */
    private void addSxed() {
        checkParams(true);
        // 纳税人识别号及省市级税务机关代码
        JSONObject requestJson = createRequestJson();

        BigDecimal ed = (BigDecimal) getModel().getValue("ed");
        if (ed != null && ed.compareTo(BigDecimal.ZERO) > 0) {
            // 增加企业授信额度
            requestJson.put("ed", ed);
            // The user unit header comes from the xsfnsrsbh field's tax number, while the body
            // carries the nsrsbh enterprise.
            requestSandbox(requestJson, "LQSX_SWZJ_GT4_ZJNSRSXED", getLeqiIdByTaxNo((String) getModel().getValue("xsfnsrsbh")));
            getView().showSuccessNotification(ResManager.loadKDString("增加授信额度成功", "LqptSandboxControlPlugin_14", "imc-bdm-lqpt", new Object[0]));
            // 保存数据到企业信息维护
            try {
                // The refresh runs after the success message, and its exceptions are swallowed. It
                // runs only when SxedService finds a record for the nsrsbh number.
                SxedService sxedService = new SxedService();
                DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");
                String taxNo = nsrsbhObj.getString("number");
                DynamicObject sxed = sxedService.getDynamicObject(taxNo);
                if (sxed != null) {
                    sxedService.querySxed(taxNo, sxed);
                    sxedService.afterQuerySxed(taxNo, sxed);
                }
            } catch (Exception ignored) {
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("“授信额度”不能为空且应大于0。", "LqptSandboxControlPlugin_13", "imc-bdm-lqpt", new Object[0]));
        }
    }

    /**
     * Looks up the leqiid of an enterprise whose issuechannel is in the direct channel set. A
     * blank tax number or no match throws. A match with a blank leqiid returns that blank, and
     * requestSandbox then falls back to the form's leqiid.
     */
    private String getLeqiIdByTaxNo(String taxNo){
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("税号不能为空。", "LqptSandboxControlPlugin_15", "imc-bdm-lqpt", new Object[0]));
        }
        DynamicObject ep = BusinessDataServiceHelper.loadSingleFromCache(
                "bdm_enterprise_baseinfo"
                , String.join(",", "enterpriserole", "leqiid", "leqisecret", "accessepinfo")
                , new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT)
                        .and("number", "=", taxNo)
                        .toArray());
        if (ep == null) {
            throw new KDBizException(ResManager.loadKDString("税号不存在或未配置乐企。", "LqptSandboxControlPlugin_16", "imc-bdm-lqpt", new Object[0]));
        }
        return ep.getString("leqiid");
    }

    /**
     * Sends a new accounting and deduction status for one invoice. Seller, buyer, invoice number
     * and both status codes are all required.
     */
    private void changeInvoiceStatus() {
        checkParams(false);
        JSONObject json = new JSONObject();
        // 销方纳税人识别号
        DynamicObject nsrsbhObj = (DynamicObject) getModel().getValue("nsrsbh");
        json.put("xsfnsrsbh", nsrsbhObj.getString("number"));
        // 购方纳税人识别号
        checkStringParams(json, "gmfnsrsbh");
        // 发票号码
        checkStringParams(json, "fphm");
        // 单据入账状态代码
        String fprzztDm = (String) getModel().getValue("fprzztdm");
        if (StringUtils.isBlank(fprzztDm)) {
            throw new KDBizException(ResManager.loadKDString("发票“入账状态”不能为空。", "LqptSandboxControlPlugin_17", "imc-bdm-lqpt", new Object[0]));
        }
        json.put("fprzztDm", fprzztDm);
        // 发票抵扣状态代码
        String fpdkztdm = (String) getModel().getValue("fpdkztdm");
        if (StringUtils.isBlank(fpdkztdm)) {
            throw new KDBizException(ResManager.loadKDString("发票抵扣状态不能为空。", "LqptSandboxControlPlugin_18", "imc-bdm-lqpt", new Object[0]));
        }
        json.put("fpdkztDm", fpdkztdm);
        // The buyer's tax number picks the user unit, so the buyer must exist as a direct-channel
        // enterprise.
        requestSandbox(json, "LQSX_SWZJ_GT4_FPRZDKZTBG", getLeqiIdByTaxNo(json.getString("gmfnsrsbh")));
        getView().showSuccessNotification(ResManager.loadKDString("发票“入账抵扣状态”变更成功。", "LqptSandboxControlPlugin_19", "imc-bdm-lqpt", new Object[0]));
    }

    /**
     * Requests test invoice data for the virtual unit. It keeps one invoice each of fplx 01, 81
     * and 10, plus the first withholding and customs entries, as rim_% rows. It then triggers a
     * second service call.
     */
    private void cshcjbm() {
        JSONObject json = new JSONObject();
        checkStringParams(json, "cshcjbm");

        // Written by virtualEnterpriseInit; if it is blank, requestSandbox sends leqiid as the
        // user unit.
        String virtualLeqiId = ImcConfigUtil.getValue("bdm_lqpt_sandbox_visualization", "virtual_leqiId");
        JSONObject jsonObject = requestSandbox(json, "LQSX_SWZJ_GT4_SXFW_YPSJCSH", virtualLeqiId);

        List<DynamicObject> visualizationList = new ArrayList<>(8);
        JSONArray fpList = jsonObject.getJSONArray("fplist");
        if (fpList != null && fpList.size() > 0) {
            // Flags keep only the first invoice of each type. For types [01, 01, 81, 10, 81], the
            // second 01 is skipped, 81 and 10 are taken, and the loop stops before the fifth item.
            boolean find01 = false, find81 = false, find10 = false;
            for (int i = 0; i < fpList.size(); i++) {
                JSONObject fp = fpList.getJSONObject(i);
                logger.info("发票对象：" + fp.toJSONString());
                if ("01".equals(fp.getString("fplx"))) {
                    if (find01) {
                        continue;
                    }
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fpdm01", fp.getString("zzfpDm")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fphm01", fp.getString("zzfphm")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kprq01", DateUtils.format(fp.getDate("kprq"), "yyyyMMdd")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kpje01", fp.getString("je")));
                    find01 = true;
                } else if ("81".equals(fp.getString("fplx"))) {
                    if (find81) {
                        continue;
                    }
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fpdm81", fp.getString("zzfpDm")));
                    // For type 81 the number is read from fphm; types 01 and 10 read zzfphm.
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fphm81", fp.getString("fphm")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kprq81", DateUtils.format(fp.getDate("kprq"), "yyyyMMdd")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kpje81", fp.getString("je")));
                    find81 = true;
                } else if ("10".equals(fp.getString("fplx"))) {
                    if (find10) {
                        continue;
                    }
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fpdm10", fp.getString("zzfpDm")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_fphm10", fp.getString("zzfphm")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kprq10", DateUtils.format(fp.getDate("kprq"), "yyyyMMdd")));
                    visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_kpje10", fp.getString("je")));
                    find10 = true;
                }
                // Stops as soon as all three types are filled; other fplx values add nothing.
                if (find01 && find81 && find10) {
                    break;
                }
            }
        }

        // The reply's list keys here are lower case (dkdjlist, hgjkslist); only the first entry of
        // each is kept.
        JSONArray dkdjList = jsonObject.getJSONArray("dkdjlist");
        if (dkdjList != null && dkdjList.size() != 0) {
            logger.info("代扣代缴完税凭证：" + dkdjList.toJSONString());
            JSONObject dkdj = dkdjList.getJSONObject(0);
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_dkdjwspzh", dkdj.getString("dkdjwspzh")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_dkdjwsprq", DateUtils.format(dkdj.getDate("tfrq"), "yyyyMMdd")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_dkdj_bkjnsrsbh", dkdj.getString("bkjnsrsbh")));
        }
        JSONArray hgjksList = jsonObject.getJSONArray("hgjkslist");
        if (hgjksList != null && hgjksList.size() != 0) {
            logger.info("海关缴款书：" + hgjksList.toJSONString());
            JSONObject hgjks = hgjksList.getJSONObject(0);
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_hgjkshm", hgjks.getString("hgjkshm")));
            visualizationList.add(buildParamConfigObj("bdm_lqpt_sandbox_visualization", "rim_hgjksrq", DateUtils.format(hgjks.getDate("tfrq"), "yyyyMMdd")));
        }

        // Replaces all rim_% rows with this run's rows; types absent from the reply end up with no
        // rows.
        ImcConfigUtil.removeCache("bdm_lqpt_sandbox_visualization");
        DeleteServiceHelper.delete("invsm_param_configuration",
                new QFilter("config_type", "=", "bdm_lqpt_sandbox_visualization").and("config_key", "like", "rim_%").toArray());
        ImcSaveServiceHelper.save(visualizationList);

        // Runs after the rows are saved, so if this call fails the new rim_% rows stay while the
        // error is shown.
        requestSandbox(new JSONObject(), "LQSX_SWZJ_GT4_SXFW_CSHSJZLGJCF", virtualLeqiId);

        getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "LqptSandboxControlPlugin_1", "imc-bdm-lqpt", new Object[0]));

    }

    /**
     * Sends one encrypted request to control_url/serviceid and returns the decrypted reply data.
     * The reply must pass three checks in order: wrapper httpStatusCode "200", no Error under
     * body.Response, and returncode "00" in the decrypted Data. Every failure becomes a
     * KDBizException carrying a message.
     */
    private JSONObject requestSandbox(JSONObject requestJson, String serviceid, String sydwLeqiId) {
        //公共请求头
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");

        // 控制服务地址
        String controlUrl = (String) getModel().getValue("control_url");
        if (StringUtils.isBlank(controlUrl)) {
            throw new KDBizException(ResManager.loadKDString("“控制服务地址”不能为空。", "LqptSandboxControlPlugin_20", "imc-bdm-lqpt", new Object[0]));
        }
        // 接入单位平台编号
        String leqiId = (String) getModel().getValue("leqiid");
        if (StringUtils.isBlank(leqiId)) {
            throw new KDBizException(ResManager.loadKDString("接入单位乐企ID不能为空。", "LqptSandboxControlPlugin_21", "imc-bdm-lqpt", new Object[0]));
        }
        // 接入单位乐企密钥
        String leqiSecret = (String) getModel().getValue("leqisecret");
        if (StringUtils.isBlank(leqiSecret)) {
            throw new KDBizException(ResManager.loadKDString("接入单位乐企密钥不能为空。", "LqptSandboxControlPlugin_22", "imc-bdm-lqpt", new Object[0]));
        }
        // 接入单位平台编号
        headers.put("jrdwptbh", leqiId);
        // With a blank sydwLeqiId, as taxperiodSet passes, both jrdwptbh and sydwptbh carry
        // leqiid.
        if (StringUtils.isNotBlank(sydwLeqiId)) {
            // 使用单位乐企id
            headers.put("sydwptbh", sydwLeqiId);
        } else {
            headers.put("sydwptbh", leqiId);
        }
        // 沙箱筛选规则标识 1
        headers.put("sxcxbz", "1");
        // The header map is logged as JSON before any request is sent.
        logger.info(String.format("请求头为:%s", SerializationUtils.toJsonString(headers)));
        try {
            String requestStr = requestJson.toJSONString();
            logger.info("请求乐企接口原始参数：" + requestStr);
            // The JSON text is passed to SM4Util.encryptEcb with leqisecret as the key; the same
            // key decrypts Data below.
            String content = SM4Util.encryptEcb(leqiSecret, requestStr);
            logger.info("请求乐企接口加密参数：" + content);
            StringEntity httpEntity = new StringEntity(content, "UTF-8");
            // The service id is joined to control_url with one slash, and 15000 is passed for both
            // of the last two arguments.
            String result = HttpUtil.doPost(controlUrl + '/' + serviceid, null, headers, httpEntity, 15000, 15000);

            // 解析结果
            logger.info("乐企接口响应原始结果 :" + result);
            JSONObject resultJson = JSONObject.parseObject(result);
            String httpStatusCode = resultJson.getString("httpStatusCode");
            // A non-200 status uses the wrapper's body text as the error message.
            if (!"200".equals(httpStatusCode)) {
                throw new KDBizException(resultJson.getString("body"));
            }
            JSONObject responseBody = resultJson.getJSONObject("body");
            JSONObject Response = responseBody.getJSONObject("Response");
            JSONObject error = Response.getJSONObject("Error");
            // A non-empty Error object ends the call with its Message.
            if (error != null && !error.isEmpty()) {
                throw new KDBizException(error.getString("Message"));
            }
            String Data = Response.getString("Data");

            // Data is decrypted and parsed before returncode is read.
            String decodeResult = SM4Util.decryptEcb(leqiSecret, Data);
            JSONObject dataJsonObject = JSONObject.parseObject(decodeResult);
            String returncode = dataJsonObject.getString("returncode");
            logger.info("乐企接口响应解密结果 :" + decodeResult);
            // Any returncode other than "00" fails with returnmsg.
            if (!"00".equals(returncode)) {
                throw new KDBizException(dataJsonObject.getString("returnmsg"));
            }
            return dataJsonObject;
        } catch (Exception e) {
            // KDBizExceptions thrown above are rewrapped here too, so callers receive only the
            // message text.
            throw new KDBizException(e.getMessage());
        }
    }
}
