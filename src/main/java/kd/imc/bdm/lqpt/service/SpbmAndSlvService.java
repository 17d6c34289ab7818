/*
 * Downloads tax classification codes and available tax rates for one taxpayer number through
 * LqptService and stores each set in a per-taxpayer table (bdm_lqpt_spbm and bdm_lqpt_sl). In each
 * case the old rows are deleted and the new ones saved inside a single new transaction.
 * querySpbmFromLq also appends the codes returned by OilService and CigaretteService to the list
 * it returns. That list has the type syncTaxCode2Base expects. syncTaxCode2Base merges codes into
 * the er_taxclasscode base data by matching the full code against mergecode, updating, enabling or
 * optionally disabling existing records, then creating records for the codes left over. New
 * records get a dotted longnumber of cumulative code prefixes that encodes their parent and level.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.lqpt.model.request.base.SlvRequest;
import kd.imc.bdm.lqpt.model.request.base.SpbmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.SlvResponse;
import kd.imc.bdm.lqpt.model.response.base.SlvResponseItem;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponse;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItem;
import kd.imc.bdm.lqpt.model.response.base.SpbmResponseItemHy;
import kd.imc.bdm.lqpt.schedule.TaxCodeUpdateTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 从乐企查询税收分类编码和可用税率。结果存入数据表
 */
public class SpbmAndSlvService {

    private static Log logger = LogFactory.getLog(SpbmAndSlvService.class);

    /**
     * 从乐企下载税收分类编码并保存
     *
     * @param taxNo
     */
    public List<SpbmResponseItem> querySpbmFromLq(String taxNo) {
        logger.info("\u4ece\u4e50\u4f01\u4e0b\u8f7d\u7a0e\u6536\u5206\u7c7b\u7f16\u7801{}", taxNo);
        SpbmRequest request = new SpbmRequest();
        request.setNsrsbh(taxNo);

        // The helper returns an empty list when the call fails or carries no data, but it can pass
        // through a null list from the response; the isEmpty check below covers both.
        List<SpbmResponseItem> itemList = dispatchLqTaxCode(request);

        // Returning here skips the delete, so codes already stored for this taxpayer survive a
        // failed or empty download; oil and cigarette codes are not fetched in that case.
        if (CollectionUtils.isEmpty(itemList)) {
            return new ArrayList<>(1);
        }
        // All objects are built before the transaction opens, so a conversion failure leaves the
        // table untouched.
        DynamicObject[] array = convertSpbmListToDynamicObject(taxNo, itemList);
        // 先清除旧数据
        try (TXHandle tx = TX.requiresNew()) {
            // TX.requiresNew runs apart from any caller transaction; any Throwable marks it for
            // rollback and is rethrown, so the delete and the save commit together or not at all.
            try {
                DeleteServiceHelper.delete("bdm_lqpt_spbm", new QFilter("nsrsbh", "=", taxNo).toArray());
                SaveServiceHelper.save(array);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

        // 石油
        List<SpbmResponseItem> oillist = new OilService().querySpbmFromLq(taxNo);
        // These items are added only after the transaction has closed, so they reach the returned
        // list but not the array saved above.
        if (!oillist.isEmpty()) {
            itemList.addAll(oillist);
        }
        // 卷烟
        List<SpbmResponseItem> rollingTabacco = new CigaretteService().querySpbmFromLq(taxNo);
        if (!rollingTabacco.isEmpty()) {
            itemList.addAll(rollingTabacco);
        }
        return itemList;
    }


    /**
     * 根据请求获取乐企商品分类编码
     */
    List<SpbmResponseItem> dispatchLqTaxCode(SpbmRequest request) {
        LqptService service = new LqptService();
        LqptResponse response = service.send(request);
        // A failed response yields an empty, mutable list rather than null, so the caller can
        // still call addAll on it.
        if (!response.success()) {
            return new ArrayList<>(1);
        }
        // The cast assumes the service returns an SpbmResponse for an SpbmRequest; a different
        // data type would throw ClassCastException.
        SpbmResponse spbmResponse = (SpbmResponse) response.getData();
        if (spbmResponse == null) {
            return new ArrayList<>(1);
        }
        return spbmResponse.getSsbmList();
    }

    /**
     * 将税收分类编码转换为动态对象
     */
    DynamicObject[] convertSpbmListToDynamicObject(String taxNo, List<SpbmResponseItem> itemList) {
        // count fills the array in list order, one object per item, so no slot is left null.
        int count = 0;
        DynamicObject[] array = new DynamicObject[itemList.size()];
        for (SpbmResponseItem item : itemList) {
            DynamicObject spbmObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_spbm");
            spbmObject.set("nsrsbh", taxNo);
            // Each row gets its own timestamp taken while it is built, so the rows of one batch
            // can differ slightly.
            spbmObject.set("create_time", new Date());
            spbmObject.set("number", item.getSphfwssflhbbm());
            spbmObject.set("name", item.getSphfwmc());
            spbmObject.set("fjbm", item.getFjbm());
            spbmObject.set("tdyslxdm", item.getTdyslxdm());
            spbmObject.set("cezs", item.getCezs());
            spbmObject.set("bzs", item.getBzs());
            spbmObject.set("jzjtdm", item.getJzjtdm());
            spbmObject.set("sphfwfljc", item.getSphfwfljc());
            spbmObject.set("sm", item.getSm());
            spbmObject.set("zzssl", item.getZzssl());
            spbmObject.set("zsl", item.getZsl());
            spbmObject.set("zzstsgl", item.getZzstsgl());
            spbmObject.set("zzszcyj", item.getZzszcyj());
            spbmObject.set("zzstsnrdm", item.getZzstsnrdm());
            spbmObject.set("xfsgl", item.getXfsgl());
            spbmObject.set("xfszcyj", item.getXfszcyj());
            spbmObject.set("xfstsnrdm", item.getXfstsnrdm());
            spbmObject.set("gjz", item.getGjz());
            spbmObject.set("sfhzx", item.getSfhzx());
            spbmObject.set("dytjjbm", item.getDytjjbm());
            spbmObject.set("hgjcksppm", item.getHgjcksppm());
            spbmObject.set("qyrq", item.getQyrq());
            spbmObject.set("tyrq", item.getTyrq());

            // Each industry mapping becomes one row of the zspmlist entry collection; a null or
            // empty mapping list leaves that collection empty.
            List<SpbmResponseItemHy> zspmList = item.getZspmList();
            if (zspmList != null && !zspmList.isEmpty()) {
                DynamicObjectCollection collect = spbmObject.getDynamicObjectCollection("zspmlist");
                for (SpbmResponseItemHy hy : zspmList) {
                    DynamicObject entry = collect.addNew();
                    entry.set("hydm", hy.getHydm());
                    entry.set("dydhy", hy.getDydhy());
                    entry.set("hydydzspm1", hy.getHydydzspm1());
                    entry.set("hydydzsmc1", hy.getHydydzsmc1());
                    entry.set("hydydzspm2", hy.getHydydzspm2());
                    entry.set("hydydzsmc2", hy.getHydydzsmc2());
                }
            }
            array[count++] = spbmObject;
        }
        return array;
    }


    /**
     * 同步可用税率
     *
     * @param taxNo
     */
    public void queryLvFromLq(String taxNo) {
        logger.info("\u4ece\u4e50\u4f01\u4e0b\u8f7d\u53ef\u7528\u7a0e\u7387{}", taxNo);
        int count = 0;
        // 1 请求可用税率
        SlvRequest request = new SlvRequest();
        request.setNsrsbh(taxNo);
        LqptService service = new LqptService();
        LqptResponse response = service.send(request);
        // On failure the method returns quietly with no exception, and the stored rates stay as
        // they were.
        if (!response.success()) {
            return;
        }
        SlvResponse slvResponse = (SlvResponse) response.getData();
        // A response without data is turned into a null list so that the single isEmpty check
        // below handles it.
        List<SlvResponseItem> list = slvResponse == null ? null : slvResponse.getSlzslList();
        // A failed call, a response without data or an empty list returns before anything is
        // deleted, leaving the previous rates in place.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // 2 填充一下表
        DynamicObject[] array = new DynamicObject[list.size()];
        // Unlike the code download, the rows here are built inline; count again fills the array in
        // list order.
        for (SlvResponseItem item : list) {
            DynamicObject slObject = BusinessDataServiceHelper.newDynamicObject("bdm_lqpt_sl");
            slObject.set("nsrsbh", taxNo);
            slObject.set("create_time", new Date());
            // Both timestamps come from separate new Date calls, so on a fresh row they may differ
            // by a few milliseconds.
            slObject.set("update_time", new Date());
            slObject.set("csxz", item.getCsxz());
            slObject.set("slzsl", item.getSlzsl());
            slObject.set("yslbz", item.getYslbz());
            slObject.set("dyysl", item.getDyysl());
            slObject.set("cszt", item.getCszt());
            slObject.set("yxqq", item.getYxqq());
            slObject.set("yxqz", item.getYxqz());
            slObject.set("tyrq", item.getTyrq());
            array[count++] = slObject;
        }
        // 3先清除旧数据
        try (TXHandle tx = TX.requiresNew()) {
            // The same delete-then-save pattern as for codes: a new transaction is rolled back on
            // any Throwable, and the rates for this taxpayer are replaced as a whole.
            try {
                DeleteServiceHelper.delete("bdm_lqpt_sl", new QFilter("nsrsbh", "=", taxNo).toArray());
                SaveServiceHelper.save(array);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 税收分类编码同步到基础资料
     *
     * @param versionNum
     * @param itemList
     */
    public void syncTaxCode2Base(String versionNum, List<SpbmResponseItem> itemList) {
        // With no input nothing is saved and the cache flag further down is not set.
        if (CollectionUtils.isEmpty(itemList)) {
            logger.info("\u672a\u67e5\u8be2\u5230\u7a0e\u6536\u5206\u7c7b\u7f16\u7801");
            return;
        }
        OperateOption option = OperateOption.create();
        // This variable travels with the option into both saveOperate calls below.
        option.setVariableValue("ishasright", "true");
        // 是否禁用找不到的税收分类编码，配置值为1时禁用
        boolean notExistDisable = "1".equals(ImcConfigUtil.getValue("bdm_lqpt", "taxCode"));
        // Keyed by the full code; if a code is repeated, the later item wins. Matched entries are
        // removed in the loop below, so whatever remains afterwards is a code missing from the
        // base data.
        Map<String, SpbmResponseItem> taxCodeMap = itemList.stream().collect(Collectors.toMap(SpbmResponseItem::getSphfwssflhbbm, v -> v, (v1, v2) -> v2));

        // The load has an empty field list and no filter and is used only to collect the primary
        // keys of every record; the next call reloads full objects by those keys.
        DynamicObject[] taxCodeObjArr = BusinessDataServiceHelper.load("er_taxclasscode", "", null);

        // With no base data at all, the update step is skipped and every downloaded code is
        // created as new further down.
        if (taxCodeObjArr != null && taxCodeObjArr.length != 0) {
            taxCodeObjArr = BusinessDataServiceHelper.load(Arrays.stream(taxCodeObjArr).map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType("er_taxclasscode"));

            for (DynamicObject taxCodeObj : taxCodeObjArr) {
                // 修改字段
                SpbmResponseItem item = taxCodeMap.remove(taxCodeObj.getString("mergecode"));
                // The version is written to every existing record, matched or not, whenever a
                // non-blank version is passed.
                if (StringUtils.isNotBlank(versionNum)) {
                    // 设置版本信息
                    taxCodeObj.set("version", versionNum);
                }

                // 基础资料中的编码在乐企返回数据中不存在
                if (item == null) {
                    logger.info("\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u5728\u8fd4\u56de\u6570\u636e\u4e2d\u4e0d\u5b58\u5728\uff0c\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}", taxCodeObj.getString("mergecode"));
                    // When the config value is anything but "1", unmatched records stay as they
                    // are, apart from the version, but are still saved.
                    if (notExistDisable) {
                        // 乐企没查询到的编码禁用
                        taxCodeObj.set("enable", "0");
                        logger.info("\u7981\u7528\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}", taxCodeObj.getString("mergecode"));
                    }
                } else {
                    // 两方都有，确保乐企存在的未禁用，更新相关信息
                    taxCodeObj.set("enable", "1");
                    // Matched records are always forced to enabled and status C, even when no
                    // other field changed.
                    taxCodeObj.set("status", "C");

                    // 名称
                    if (!taxCodeObj.getString("name").equals(item.getSphfwmc())) {
                        logger.info("\u4fee\u6539\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}\uff0c\u4fee\u6539\u540d\u79f0\uff0c\u539f\u540d\u79f0{},\u73b0\u540d\u79f0{}", taxCodeObj.getString("mergecode"),
                                taxCodeObj.getString("name"), item.getSphfwmc());
                        taxCodeObj.set("name", item.getSphfwmc());
                    }
                    // 简称
                    if (!taxCodeObj.getString("simplename").equals(item.getSphfwfljc())) {
                        logger.info("\u4fee\u6539\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}\uff0c\u4fee\u6539\u7b80\u79f0\uff0c\u539f\u7b80\u79f0{},\u73b0\u7b80\u79f0{}", taxCodeObj.getString("mergecode"),
                                taxCodeObj.getString("simplename"), item.getSphfwfljc());
                        taxCodeObj.set("simplename", item.getSphfwfljc());
                    }
                    // 增值税特殊管理
                    if (!taxCodeObj.getString("vatspecialmanagement").equals(item.getZzstsgl())) {
                        logger.info("\u4fee\u6539\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}\uff0c\u4fee\u6539\u589e\u503c\u7a0e\u7279\u6b8a\u7ba1\u7406\uff0c\u539f\u589e\u503c\u7a0e\u7279\u6b8a\u7ba1\u7406{},\u73b0\u589e\u503c\u7a0e\u7279\u6b8a\u7ba1\u7406{}",
                                taxCodeObj.getString("mergecode"), taxCodeObj.getString("vatspecialmanagement"), item.getZzstsgl());
                        taxCodeObj.set("vatspecialmanagement", item.getZzstsgl());
                    }
                    // 增值税税率，百分比转小数
                    BigDecimal taxRate = new BigDecimal(TaxRateUtil.percent2Point(item.getZzssl()));
                    // compareTo ignores scale, so 0.13 and 0.130 count as equal and no change is
                    // logged or set.
                    if (taxCodeObj.getBigDecimal("taxrate").compareTo(taxRate) != 0) {
                        logger.info("\u4fee\u6539\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}\uff0c\u4fee\u6539\u7a0e\u7387\uff0c\u539f\u7a0e\u7387{},\u73b0\u7a0e\u7387{}",
                                taxCodeObj.getString("mergecode"), taxCodeObj.getString("taxrate"), taxRate);
                        taxCodeObj.set("taxrate", taxRate);
                    }
                    // 是否汇总项
                    boolean hzx = "Y".equals(item.getSfhzx());
                    // Only "Y" counts as a summary item; any other value, including null, maps to
                    // false.
                    if (taxCodeObj.getBoolean("sumitem") != hzx) {
                        logger.info("\u4fee\u6539\u7a0e\u6536\u5206\u7c7b\u7f16\u7801:{}\uff0c\u4fee\u6539\u6c47\u603b\u9879\uff0c\u539f\u6c47\u603b\u9879{},\u73b0\u6c47\u603b\u9879{}",
                                taxCodeObj.getString("mergecode"), taxCodeObj.getString("sumitem"), item.getSfhzx());
                        taxCodeObj.set("sumitem", hzx);
                    }
                }
            }
            // 同步基础资料
            SaveServiceHelper.saveOperate("er_taxclasscode", taxCodeObjArr, option);
        }

        // 缓存同步标记，有效期一天
        CacheHelper.put("bdm" + TaxCodeUpdateTask.class.getSimpleName(), "11", 24 * 3600);

        // 追加剩余的税收分类编码
        Set<Map.Entry<String, SpbmResponseItem>> entries = taxCodeMap.entrySet();
        // This point is reached after the sync flag (key "bdm" plus the task class's simple name,
        // kept for 86400 seconds) has been cached. An empty map means every downloaded code
        // matched an existing record.
        if (entries.size() == 0) {
            logger.info("\u6ca1\u6709\u65b0\u589e\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801");
            return;
        }
        // 数据查询结果 在基础资料没有的 同步基础资料
        List<DynamicObject> saveList = new ArrayList<>(entries.size());
        // Each leftover code becomes a brand-new base data record with its id derived from the
        // code itself.
        for (Map.Entry<String, SpbmResponseItem> entry : entries) {
            saveList.add(createTaxClassCodeDynamic(entry.getValue()));
            logger.info("\u4e0d\u5b58\u5728\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u65b0\u589e:{}\uff0c\u4fee\u6539\u4fe1\u606f{}",entry.getValue().getSphfwssflhbbm(),JSONObject.toJSONString(entry.getValue()));
        }
        logger.info("\u4e0d\u5b58\u5728\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u65b0\u589e:{}", saveList.size());
        // 同步基础资料
        SaveServiceHelper.saveOperate("er_taxclasscode", saveList.toArray(new DynamicObject[0]), option);
    }

    /**
     * 基础资料新增税收分类动态对象
     *
     * @param item
     * @return
     */
    private DynamicObject createTaxClassCodeDynamic(SpbmResponseItem item) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("er_taxclasscode");

        // 去掉编码末尾成对的0
        String spbm = item.getSphfwssflhbbm();
        // Only whole pairs of trailing zeros are removed. For example, "101" followed by sixteen
        // zeros becomes "101", while "10" followed by seventeen zeros becomes "100", because one
        // odd zero remains.
        String number = spbm.replaceAll("(00)+$", "");
        // longnumber
        String longNumber = getTaxClassCodeLongNumber(number);
        // The dot is escaped because split takes a regex.
        String[] longNumberArr = longNumber.split("\\.");
        // The trimmed code doubles as primary key, number and masterid. A code with a non-digit
        // character would throw NumberFormatException.
        Long id = Long.valueOf(number);

        // 设置基本信息
        obj.set("id", id);
        obj.set("number", number);
        obj.set("masterid", number);
        obj.set("longnumber", longNumber);
        obj.set("mergecode", spbm);
        obj.set("name", item.getSphfwmc());
        // The level is the segment count minus one. For example, "101" gives longnumber "1.101",
        // so its level is 1.
        obj.set("level", longNumberArr.length - 1);
        // The test is on string length, not segment count. A one-character code such as "1" has
        // longnumber "1" and gets no parent; otherwise the second-to-last prefix is the parent id,
        // for example "1" for "1.101".
        String pid = longNumber.length() > 1 ? longNumberArr[longNumberArr.length - 2] : null;
        if (pid != null) {
            // The parent is referenced by a fresh object carrying only its id; it is not loaded.
            DynamicObject parent = BusinessDataServiceHelper.newDynamicObject("er_taxclasscode");
            parent.set("id", Long.valueOf(pid));
            obj.set("parent", parent);
        }
        obj.set("parentnum", pid);

        // The same percent-to-decimal conversion as in the update path, so new and updated records
        // store rates on one scale.
        obj.set("taxrate", new BigDecimal(TaxRateUtil.percent2Point(item.getZzssl())));

        // 设置扩展信息
        obj.set("simplename", item.getSphfwfljc());
        obj.set("vatspecialmanagement", item.getZzstsgl());
        // Every literal "{}" is stripped from the three excise fields before they are stored.
        obj.set("excisepolicy", item.getXfszcyj().replaceAll("\\{}", ""));
        obj.set("excisespecialcontentnum", item.getXfstsnrdm().replaceAll("\\{}", ""));
        obj.set("excisemanagement", item.getXfsgl().replaceAll("\\{}", ""));
        obj.set("key", item.getGjz());
        obj.set("vatspecialcontent", item.getZzszcyj());
        obj.set("vatspecialnum", item.getZzstsnrdm());
        obj.set("officecode", item.getDytjjbm());
        obj.set("sumitem", "Y".equals(item.getSfhzx()));
        obj.set("description", item.getSm());

        // 状态固定赋值
        obj.set("status", "C");
        obj.set("enable", "1");
        // 来源 乐企 2
        obj.set("source", "2");
        // New records are marked visible, enabled and status C, matching what the update path
        // forces on matched records.
        obj.set("ishidden", false);
        return obj;
    }

    /**
     * 获取税收分类编码longnumber 便于处理上下级关系
     */
    private static String getTaxClassCodeLongNumber(String spbm) {
        // A blank code gives an empty longnumber.
        if (StringUtils.isBlank(spbm)) {
            return "";
        }

        // The first character is the top segment, and each following pair of characters extends
        // the previous prefix. For example, "101010102" becomes "1.101.10101.1010101.101010102".
        List<String> list = new ArrayList<>(16);
        list.add(spbm.substring(0, 1));

        for (int i = 1; i < spbm.length(); i = i + 2) {
            // For an even-length code the final step takes just one character. For example, "1010"
            // gives "1.101.1010".
            int endIndex = Math.min(i + 2, spbm.length());
            list.add(list.get(list.size() - 1) + spbm.substring(i, endIndex));
        }
        return String.join(".", list);
    }
}
