/*
 * Runs one of four one-off data updates when OK is clicked, chosen by the form's updatetype value.
 * That value can be preset by the caller through a custom parameter. The merge-rule and split-rule
 * updates give rules with an empty control strategy the strategy "7", an org-prefixed number and
 * audited status. They also move a fixed default rule to the root org with strategy "5". The
 * goods-info update converts each not-yet-shared item to a control strategy, assigning it to child
 * or listed orgs where needed. After these three updates, a configuration record marks the type as
 * updated. The fallback update rewrites each goods item's tax code reference.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票项更新
 *
 */
@Deprecated
public class UpdateGoodsInfoTaxClassCodePugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // A blank or missing custom parameter leaves the updatetype field at its default value.
        String updatetype = (String) this.getView().getFormShowParameter().getCustomParam("updatetype");
        if (StringUtils.isNotBlank(updatetype)) {
            this.getModel().setValue("updatetype", updatetype);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        this.addClickListeners("btncancel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 单点事件监听
     */
    public void click(EventObject evt) {
        // The matching rules differ: "splitRule" must match exactly, "mergerule" ignores case, and
        // "goodsinfo" must match exactly. Any other value, including null, runs the tax-code
        // update.
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            String updateType = (String) this.getModel().getValue("updatetype");
            if ("splitRule".equals(updateType)) {
                updateSplitRule();
            } else if ("mergerule".equalsIgnoreCase(updateType)) {
                updateMergeRule();
            } else if ("goodsinfo".equals(updateType)) {
                updateGoodsInfo();
            } else {
                updateTaxCode();
            }
        }
    }

    private void updateMergeRule() {
        // A null result means no rule matched. In that case no tip is shown and no configuration
        // record is written.
        DynamicObject[] mergeRules = updateMergeRules();
        if (mergeRules == null) {
            return;
        }
        this.getView().showTipNotification(
                String.format(ResManager.loadKDString("成功更新%s条数据。", "UpdateGoodsInfoTaxClassCodePugin_0", "imc-bdm-formplugin"),
                        mergeRules.length),
                2000);
    }

    public DynamicObject[] updateMergeRules() {
        // The default rule is moved first. Once moved it has strategy "5", so the filter below no
        // longer picks it up.
        updateDefaultMergeRule();
        // Matches rules whose strategy is a single space or null.
        QFilter qFilter = new QFilter("ctrlstrategy", "=", ' ').or("ctrlstrategy", "=", null);
        DynamicObject[] mergeRules = BusinessDataServiceHelper.load("bdm_merge_rule_strategy",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true), qFilter.toArray());
        if (mergeRules.length == 0) {
            return null;
        }
        for (DynamicObject mergeRule : mergeRules) {
            mergeRule.set("ctrlstrategy", "7");
            mergeRule.set("name", mergeRule.getString("name"));
            mergeRule.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org = mergeRule.getDynamicObject("org");
            if (null != org) {
                String orgNumber = org.getString("number") + "_";
                // Any existing copy of the org prefix is removed before one is added, so rerunning
                // does not stack prefixes. For example, with org "A01", both "R1" and "A01_R1"
                // become "A01_R1". Note that replace also strips the prefix text from the middle
                // of a number.
                mergeRule.set("number", orgNumber + mergeRule.getString("number").replace(orgNumber, ""));
                mergeRule.set("createorg", org);
            }
            // Applies the new control strategy and org fields to the record in memory before the
            // batch save.
            BaseDataServiceHelper.baseDataCtrlChangeHandler(mergeRule);
        }
        SaveServiceHelper.save(mergeRules);
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        updateSuccess(object, "merge_rule");
        return mergeRules;
    }

    /**
     * 将默认合并规则改为根组织创建并设置控制策略
     */
    public void updateDefaultMergeRule() {
        DynamicObject mergeRule =
                BusinessDataServiceHelper.loadSingleFromCache("bdm_merge_rule_strategy", "",
                        new QFilter("id", "=", 1610822718469790720L).toArray());
        if (mergeRule != null) {
            mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // The update is skipped when the rule was already created by the root org, so repeat
            // runs save nothing.
            if (DynamicObjectUtil.getDynamicObjectLongValue(mergeRule.get("createorg")) != rootOrgId) {
                mergeRule.set("createorg", rootOrgId);
                mergeRule.set("useorg", rootOrgId);
                mergeRule.set("org", rootOrgId);
                mergeRule.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(mergeRule);
                ImcSaveServiceHelper.save(mergeRule);
            }
        }
    }

    private void updateSplitRule() {
        // The update returns an empty array rather than null, so this tip always shows, with 0
        // when nothing matched.
        DynamicObject[] splitRules = updateSplitRuleFromPlugin();
        this.getView().showTipNotification(
                String.format(ResManager.loadKDString("成功更新%s条数据。", "UpdateGoodsInfoTaxClassCodePugin_0", "imc-bdm-formplugin"),
                        splitRules.length),
                2000);
    }

    public DynamicObject[] updateSplitRuleFromPlugin() {
        // Unlike the merge-rule filter, this one does not match a null strategy.
        QFilter qFilter = new QFilter("ctrlstrategy", "=", ' ');
        DynamicObject[] splitRules = BusinessDataServiceHelper.load("bdm_inv_split_rule_strate",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true), qFilter.toArray());

        for (DynamicObject splitRule : splitRules) {
            splitRule.set("ctrlstrategy", "7");
            splitRule.set("name", splitRule.getString("name"));
            splitRule.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            DynamicObject org = splitRule.getDynamicObject("org");
            if (null != org) {
                String orgNumber = org.getString("number") + "_";
                splitRule.set("number", orgNumber + splitRule.getString("number").replace(orgNumber, ""));
                splitRule.set("createorg", org);
            }
            BaseDataServiceHelper.baseDataCtrlChangeHandler(splitRule);
        }
        SaveServiceHelper.save(splitRules);
        // The default rule is fixed after the batch save. If it also matched the filter, the
        // loop's values are overwritten here by the root org and strategy "5".
        updateDefaultSplitRule();
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        // The flag is written even when no rule was updated.
        updateSuccess(object, "split_rule");
        return splitRules;
    }

    /**
     * 将默认拆分规则改为根组织创建并设置控制策略
     */
    public void updateDefaultSplitRule() {
        DynamicObject splitRule = BusinessDataServiceHelper.loadSingleFromCache("bdm_inv_split_rule_strate", "",
                new QFilter("id", "=", 1L).toArray());
        if (splitRule != null) {
            splitRule = BusinessDataServiceHelper.loadSingle(splitRule.getPkValue(), "bdm_inv_split_rule_strate");
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (DynamicObjectUtil.getDynamicObjectLongValue(splitRule.get("createorg")) != rootOrgId) {
                splitRule.set("createorg", rootOrgId);
                splitRule.set("useorg", rootOrgId);
                splitRule.set("org", rootOrgId);
                splitRule.set("ctrlstrategy", "5");
                BaseDataServiceHelper.baseDataCtrlChangeHandler(splitRule);
                SaveServiceHelper.save(new DynamicObject[]{splitRule});
            }
        }
    }


    /**
     * The config_type value tells which update ran, and config_key "update" with value "1" marks
     * it done.
     */
    private void updateSuccess(DynamicObject object, String configType) {
        object.set("config_type", configType);
        object.set("config_key", "update");
        object.set("config_value", "1");
        ImcSaveServiceHelper.save(object);
    }

    /**
     * Items whose taxcode id matches an existing tax rate code get their first character dropped.
     * For example, a reference "91234" becomes 1234 and is counted. Each item is loaded and saved
     * in its own call.
     */
    private void updateTaxCode() {
        DynamicObjectCollection goodsInfos =
                QueryServiceHelper.query("bdm_goods_info", "id,taxcode", new QFilter[]{});
        int i = 0;
        for (DynamicObject goodsInfo : goodsInfos) {
            QFilter qFilter = new QFilter("id", "=", goodsInfo.getLong("taxcode"));
            DynamicObject taxRateCode = BusinessDataServiceHelper.loadSingle("bdm_taxrate_code", "id", qFilter.toArray());
            if (null != taxRateCode) {
                String taxCode = goodsInfo.getString("taxcode").substring(1);
                // A new object that holds only id and taxcode is passed to update, which limits
                // the write to that field.
                DynamicObject updatedGoodsInfo = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
                updatedGoodsInfo.set("id", goodsInfo.get("id"));
                updatedGoodsInfo.set("taxcode", Long.parseLong(taxCode));
                SaveServiceHelper.update(new DynamicObject[]{updatedGoodsInfo});
                i++;
            }
        }
        this.getView().showTipNotification(
                String.format(ResManager.loadKDString("%s条数据更新成功。", "UpdateGoodsInfoTaxClassCodePugin_3", "imc-bdm-formplugin"),
                        i),
                2000);
    }

    /**
     * Every branch below sets share to "2", and each saved item then drops out of the share != "2"
     * filter. That is why each page loads from offset 0 again rather than moving by pageIndex.
     * totalPage comes from the count taken once at the start.
     */
    private void updateGoodsInfo() {
        String ctrlstrategy = (String) this.getModel().getValue("ctrlstrategy");
        String sql = "SELECT count(1) as count from t_bdm_goods_info where fshare != '2'";
        int count = 0;
        try (DataSet ds = DB.queryDataSet("getGoodsInfoCount", new DBRoute("taxc"), sql)) {
            if (ds != null) {
                Row row = ds.next();
                count = row.getLong("count").intValue();
            }
        }
        int pageSize = 5000;
        // Caches each org's child org ids across pages, so an org's children are looked up only
        // once.
        Map<Long, List<Long>> children = new HashMap<>(100);
        int totalPage = (count + pageSize - 1) / pageSize;
        for (int pageIndex = 0; pageIndex < totalPage; pageIndex++) {
            DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", "",
                    new QFilter("share", "!=", "2").toArray(), "id", 0, pageSize);
            // The first load asks for no fields and is used only for primary keys. This reload
            // fetches the full entity for each of those keys.
            goodsInfos = BusinessDataServiceHelper.load(
                    Stream.of(goodsInfos).map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType("bdm_goods_info"));
            for (DynamicObject goodsInfo : goodsInfos) {
                OrmLocaleValue name = (OrmLocaleValue) goodsInfo.get("name");
                // When the current-locale name is blank, the name is stored again from the value's
                // toString.
                if (name != null && StringUtils.isBlank(name.getLocaleValue())) {
                    goodsInfo.set("name", name.toString());
                }
                // In "private" and "all" mode every item gets share "2" and strategy "7" or "5",
                // and no org assignment is done.
                if ("private".equals(ctrlstrategy) || "all".equals(ctrlstrategy)) {
                    goodsInfo.set("share", "2");
                    goodsInfo.set("ctrlstrategy",
                            "private".equals(ctrlstrategy) ? "7" : "5");
                    BaseDataServiceHelper.baseDataCtrlChangeHandler(goodsInfo);
                    continue;
                }
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.get("org"));
                String share = goodsInfo.getString("share");
                String shareOrgs = goodsInfo.getString("shareorgstext_tag");
                // An item with share "0" and no share orgs becomes private with strategy "7".
                if ("0".equals(share) && StringUtils.isBlank(shareOrgs)) {
                    goodsInfo.set("share", "2");
                    goodsInfo.set("ctrlstrategy", "7");
                    BaseDataServiceHelper.baseDataCtrlChangeHandler(goodsInfo);
                    continue;
                }
                List<Long> dataIds = new ArrayList<>();
                dataIds.add(Long.parseLong(goodsInfo.getPkValue().toString()));
                // With no listed share orgs, the item is assigned to the children of its own org.
                // An org without children only gets share "2", and its strategy is left as it was.
                if (StringUtils.isBlank(shareOrgs)) {
                    List<Long> childrenOrgIds = children.get(orgId);
                    if (childrenOrgIds == null) {
                        childrenOrgIds = OrgHelper.getChildrenOrgIds(orgId, false);
                        children.put(orgId, childrenOrgIds);
                    }
                    if (!CollectionUtils.isEmpty(childrenOrgIds)) {
                        goodsInfo.set("ctrlstrategy", "2");
                        BaseDataServiceHelper.baseDataAddnewHandler(goodsInfo, orgId);
                        BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds,
                                childrenOrgIds);
                    }
                    goodsInfo.set("share", "2");
                } else {
                    Set<Long> orgIds = new HashSet<>();
                    // The share org text is split on commas. Blank parts are skipped and
                    // duplicates are merged, so "101,,102,101" gives {101, 102}.
                    String[] orgIdArr = shareOrgs.split(",");
                    for (String orgIdStr : orgIdArr) {
                        if (StringUtils.isNotBlank(orgIdStr)) {
                            orgIds.add(Long.parseLong(orgIdStr));
                        }
                    }
                    if (orgIds.size() > 0) {
                        goodsInfo.set("ctrlstrategy", "2");
                        BaseDataServiceHelper.baseDataAddnewHandler(goodsInfo, orgId);
                        BaseDataServiceHelper.batchAssignWithDetail("bdm_goods_info", orgId, dataIds,
                                new ArrayList<>(orgIds));
                    }
                    goodsInfo.set("share", "2");
                }
            }
            // Saved once per page. This save is what moves the page's items out of the filter used
            // by the next load.
            ImcSaveServiceHelper.save(goodsInfos);
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        // Marks the goods-info update as done only after all pages have been saved.
        updateSuccess(object, "bdm_goods_info");
        this.getView().showTipNotification(
                ResManager.loadKDString("更新开票项成功。", "UpdateGoodsInfoTaxClassCodePugin_2", "imc-bdm-formplugin"),
                2000);
    }
}
