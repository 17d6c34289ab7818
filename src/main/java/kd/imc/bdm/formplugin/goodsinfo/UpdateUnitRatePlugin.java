/*
 * Updates the base unit and model-number rate on invoicing goods records when the btnok button is
 * clicked. The click handler reads the selected organizations, the selected materials and a row
 * number from the form model, then loads the goods records of those organizations. For each
 * material-sourced item whose material was selected, it takes the unit at that row from the
 * material's unit conversions. Changed records are saved in one batch, and a message then reports
 * totals along with per-item failure lines collected in a shared StringBuilder.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.MaterialInfoUtil;

@Deprecated
public class UpdateUnitRatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // btnok is registered for both item clicks and plain clicks. Only click is handled in this
        // class, so the button's click event is what starts the update.
        this.addItemClickListeners("btnok");
        this.addClickListeners("btnok");
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            updateRate();
        }
    }

    /**
     * Checks the selections, then loads, edits and saves goods records and shows a summary.
     * Nothing is saved when no org is selected, no material is selected or no record is loaded.
     */
    private void updateRate() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("bdmorg");
        DynamicObjectCollection selectMaterials = (DynamicObjectCollection) getModel().getValue("material");
        List<Object> selectMaterialsPks = Lists.newArrayList();
        List<String> selectMaterialNames = Lists.newArrayList();
        // Each org and material row holds its base data under fbasedataid. The primary keys drive
        // the filter and the item match, while material names are kept for the later check on
        // configured items.
        List<Object> selectOrgPks = orgs.stream().map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // row is a 1-based position in the material's unit list, so a value of 2 picks units[1]
        // below.
        int row = (int) getModel().getValue("row");
        for (DynamicObject selectMaterial : selectMaterials) {
            selectMaterialsPks.add(selectMaterial.getDynamicObject("fbasedataid").getPkValue());
            selectMaterialNames.add(selectMaterial.getDynamicObject("fbasedataid").getString("name"));
        }
        //查询需要更新的信息
        QFilter qFilter = new QFilter("org", "in", selectOrgPks);
        DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
        if (CollectionUtils.isEmpty(selectOrgPks)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织进行修改", "UpdateUnitRatePlugin_0", "imc-bdm-formplugin"));
            return;
        }
        if (CollectionUtils.isEmpty(selectMaterialsPks)) {
            getView().showTipNotification(ResManager.loadKDString("请选择物料进行修改。", "UpdateUnitRatePlugin_1", "imc-bdm-formplugin"));
            return;
        }
        if (goodsInfos.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有查询到可修改信息", "UpdateUnitRatePlugin_2", "imc-bdm-formplugin"));
            return;
        }
        List<DynamicObject> updateList = Lists.newArrayListWithCapacity(goodsInfos.length);
        StringBuilder sb = new StringBuilder();
        // Collects the names of every material-sourced item in the loaded records, whether or not
        // that material was selected.
        Set<String> materialSet = Sets.newHashSet();
        int failCount = 0;
        for (DynamicObject goodsInfo : goodsInfos) {
            // Marks the record as changed, so it is added to the save list once however many of
            // its items change.
            boolean isUpdate = false;
            DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : items) {
                if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getString("sourcetype"))) {
                    materialSet.add(item.getDynamicObject("material_no").getString("name"));
                    Object pkValue = item.getDynamicObject("material_no").getPkValue();
                    if (selectMaterialsPks.contains(pkValue)) {
                        //查询物料的单位转换，取所选行号对应的单位
                        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(pkValue, null);
                        // If the row is below 1 or the material has fewer units than the chosen
                        // row, the item is left unchanged and one failure is counted. The other
                        // items of the same record are still processed.
                        if (row < 1 || units.length < row) {
                            failCount++;
                            sb.append(String.format(ResManager.loadKDString(
                                    "[%1$s]组织下的物料:%2$s 未找到单位信息，请核实",
                                    "UpdateUnitRatePlugin_6", "imc-bdm-formplugin"),
                                    goodsInfo.getString("org.name"), item.getString("material_no.name"))).append(System.lineSeparator());
                            continue;
                        }
                        DynamicObject unit = units[row - 1];
                        item.set("baseunit", unit.get("measureunitid"));
                        String modelNumRate = MaterialInfoUtil.getModelNumRate(unit);
                        item.set("modelnum_rate", modelNumRate);
                        isUpdate = true;
                    }

                }
            }
            if (isUpdate) {
                updateList.add(goodsInfo);
            }
        }
        // A selected material is reported as having no invoicing item when no item name in the
        // selected orgs matches its name. The comparison is by name, not by primary key.
        for (String materialName : selectMaterialNames) {
            if (!materialSet.contains(materialName)) {
                sb.append(String.format(ResManager.loadKDString(
                        "物料编码“%s”未配置开票项，请检查。",
                        "UpdateUnitRatePlugin_4", "imc-bdm-formplugin"), materialName)).append(System.lineSeparator());
                failCount++;
            }
        }
        // Example: two updated records, one unit miss and one unconfigured material give a total
        // of 4, with 2 successes and 2 failures. Successes count records while failures count
        // items and materials, so a record with one updated item and one failing item adds to both
        // counts.
        if (!CollectionUtils.isEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        // The total is the updated records plus the failures. The failure count adds up unit misses
        // and unconfigured materials.
        getView().showMessage(String.format(ResManager.loadKDString(
                "共%1$s条数据，更新成功%2$s条数据，失败%3$s条。",
                "UpdateUnitRatePlugin_7", "imc-bdm-formplugin"), updateList.size() + failCount, updateList.size(), failCount), sb.toString(), MessageTypes.Commit);
    }

}
