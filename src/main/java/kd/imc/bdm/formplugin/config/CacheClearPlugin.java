/*
 * Handles toolbar actions on a maintenance form whose field values drive each action. The "clear"
 * action treats the entered key in several ways in turn: as a cache entry, as an entity name whose
 * cached data is dropped, and as a batch number whose unfinished bill statuses are reset. It also
 * calls a per-bill workbench cache sweep when the key is "clearworkbench". The other two actions
 * rename a tax device or an enterprise record and repoint the records that refer to it.
 */
package kd.imc.bdm.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 缓存管理
 *
 */
@Deprecated
public class CacheClearPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(CacheClearPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // One handler serves all three toolbars, so the item key alone decides the action,
        // whichever toolbar it came from.
        addItemClickListeners("toolbarap", "toolbarap1", "toolbarap11");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("clear".equals(key)) {
            // Only the "clear" branch runs any cleanup; an unknown key does nothing.
            String cacheKey = (String) getModel().getValue("cachekey");
            CacheHelper.remove(cacheKey);
            // Each of the next two steps has its own catch, so a failure is logged and the later
            // steps still run.
            try {
                if ("clearworkbench".equals(cacheKey)) {
                    clearWorkbench();
                }
            } catch (Exception e) {
                LOG.error("清除工作台缓存失败", e);
            }
            try {
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(cacheKey));
            } catch (Exception e) {
                LOG.error("清除表缓存失败", e);
            }
            // This step has no catch: if it throws, the exception escapes and the success
            // notification is not shown.
            clearAsyncRecord(cacheKey);
            getView().showSuccessNotification(
                    ResManager.loadKDString("发票云缓存清理成功。", "CacheClearPlugin_2", "imc-bdm-formplugin"));
        } else if ("changetax".equals(key)) {
            changeEpInfo();
        } else if ("changedev".equals(key)) {
            changeDev();
        }
    }

    /**
     * Treats the key as a batch number and loads the bill ids of that batch. Rows whose status is
     * '2' are left as they are; all other listed rows get status '-1'. An unknown batch number
     * returns at once without touching the database.
     */
    private void clearAsyncRecord(String cacheKey) {
        DynamicObjectCollection processCollection = QueryServiceHelper.query("sim_bill_batch",
                "entryentity.billid as billid, matchbillid, operate",
                new QFilter("batchno", QCP.equals, cacheKey).toArray());
        if (CollectionUtils.isEmpty(processCollection)) {
            return;
        }
        DynamicObject firstProcess = processCollection.get(0);
        // The first row's operate value picks the table for the whole batch: "match" updates match
        // bills by matchbillid, and anything else updates original bills by billid.
        if ("match".equals(firstProcess.getString("operate"))) {
            String updateSql = "update t_sim_match_bill set fbatchstatus = '-1' where fid = ? and fbatchstatus != '2'";
            List<Object[]> paramsList = new ArrayList<>(processCollection.size());
            for (DynamicObject process : processCollection) {
                paramsList.add(new Object[]{process.get("matchbillid")});
            }
            DB.executeBatch(DBRoute.of("taxc"), updateSql, paramsList);
            return;
        }
        String updateSql = "update t_sim_original_bill set fbatchstatus = '-1' where fid = ? and fbatchstatus != '2'";
        List<Object[]> paramsList = new ArrayList<>(processCollection.size());
        for (DynamicObject process : processCollection) {
            paramsList.add(new Object[]{process.get("billid")});
        }

        DB.executeBatch(DBRoute.of("taxc"), updateSql, paramsList);
    }

    /**
     * The existence check on the old device number comes first, so an unknown device throws even
     * when the new number is blank.
     */
    private void changeDev() {
        String oldDevNo = (String) getModel().getValue("olddevno");
        String newDevNo = (String) getModel().getValue("newdevno");
        String newDevType = (String) getModel().getValue("newdevtype");
        DynamicObject equipmentDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                "id,equipmentno,equipmenttype", new QFilter("equipmentno", QCP.equals, oldDevNo).toArray());
        if (equipmentDynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("设备不存在。", "CacheClearPlugin_3", "imc-bdm-formplugin"));
        }
        // A blank new number stops here after the check, with nothing saved and no notification.
        if (StringUtils.isBlank(newDevNo)) {
            return;
        }
        equipmentDynamicObject.set("equipmentno", newDevNo);
        // The device type changes only when a non-empty new type is entered; otherwise the old
        // type stays.
        if (!StringUtils.isEmpty(newDevType)) {
            equipmentDynamicObject.set("equipmenttype", newDevType);
        }

        // Orgs whose default device is the old number are repointed to the new one. The orgs are
        // saved before the device, so an org and the device are written in separate calls.
        DynamicObject[] orgList = BusinessDataServiceHelper.load("bdm_org", "id,defaultdev",
                new QFilter("defaultdev", QCP.equals, oldDevNo).toArray());
        for (DynamicObject org : orgList) {
            org.set("defaultdev", newDevNo);
        }
        ImcSaveServiceHelper.update(orgList);
        ImcSaveServiceHelper.update(equipmentDynamicObject);

        getView().showSuccessNotification(
                ResManager.loadKDString("变更设备成功。", "CacheClearPlugin_4", "imc-bdm-formplugin"));
    }

    /**
     * Blank new values leave the number or name as they were. The record is saved even when
     * nothing changed.
     */
    private void changeEpInfo() {
        String oldTaxNo = (String) getModel().getValue("oldtaxno");
        String newTaxNo = (String) getModel().getValue("newtaxno");
        String newTaxName = (String) getModel().getValue("newtaxname");

        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,number,name",
                new QFilter("number", QCP.equals, oldTaxNo).toArray());
        if (enterprise == null) {
            throw new KDBizException(ResManager.loadKDString("企业税号不存在。", "CacheClearPlugin_5", "imc-bdm-formplugin"));
        }
        String oldName = enterprise.getString("name");
        if (!StringUtils.isBlank(newTaxNo)) {
            enterprise.set("number", newTaxNo);
        }
        if (!StringUtils.isBlank(newTaxName)) {
            enterprise.set("name", newTaxName);
        }
        ImcSaveServiceHelper.update(enterprise);
        // Invoice permissions are touched only on a real change. For example, old number "A", new
        // number "A" and a blank name gives false for both flags, so no permission is loaded.
        boolean isTaxNoChange = StringUtils.isNotBlank(newTaxNo) && !oldTaxNo.equals(newTaxNo);
        boolean isTaxNameChange =
                StringUtils.isNotBlank(newTaxName) && !String.valueOf(oldName).equals(newTaxName);
        if (isTaxNoChange || isTaxNameChange) {
            QFilter epFilter = new QFilter("epinfo", QCP.equals, enterprise.getPkValue());
            DynamicObject[] permissions = BusinessDataServiceHelper.load("bdm_invoice_permission",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_invoice_permission", true), epFilter.toArray());
            for (DynamicObject permission : permissions) {
                // Clearing the cancel time on every permission of this enterprise is the only
                // change made to those records.
                permission.set("cancelpermissiontime", null);
            }
            if (permissions.length > 0) {
                ImcSaveServiceHelper.update(permissions);
            }
        }
        getView().showSuccessNotification(
                ResManager.loadKDString("变更企业信息成功。", "CacheClearPlugin_6", "imc-bdm-formplugin"));
    }

    /**
     * Counts original bills once, then pages through them by id to remove each bill's
     * "<id>workbench" cache entry.
     */
    private void clearWorkbench() {
        String sql = "SELECT count(1) as count from t_sim_original_bill";
        int count = 0;
        try (DataSet ds = DB.queryDataSet("getOriginalBillCount", new DBRoute("taxc"), sql)) {
            // If the query yields no data set, count stays 0 and the loop below runs zero times.
            if (ds != null) {
                Row row = ds.next();
                count = row.getLong("count").intValue();
            }
        }
        int pageSize = 10000;
        // This is ceiling division. For example, 25000 rows gives (25000 + 9999) / 10000 = 3
        // pages, numbered 0 to 2.
        int totalPage = (count + pageSize - 1) / pageSize;
        for (int pageIndex = 0; pageIndex < totalPage; pageIndex++) {
            DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "id",
                    new QFilter("1", "=", 1).toArray(), "id", pageIndex, pageSize);
            for (DynamicObject originalBill : originalBills) {
                CacheHelper.remove(originalBill.getPkValue() + "workbench");
            }
        }
    }
}
