/*
 * Drives a sandbox test form whose ability rows each hold nested service rows. When a new form is
 * created, it fills those rows from every bdm_lqpt_sandbox_req record. Before the test,
 * test_single and downresult operations, it checks that the form is saved, that the sandbox flag
 * is set, and that rows are selected and not yet successful. It passes the selected row indexes to
 * the operation as option variables and keeps the first ones in the page cache. After the
 * operation it reports the outcome, builds the result download or refreshes, and selects the
 * cached rows again. Two toolbar items resync abilities or services with the source records,
 * keeping the data of entries that still exist, then save and refresh.
 */
package kd.imc.bdm.lqpt.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

public class LqptSandboxPlugin extends AbstractFormPlugin {

    /**
     * Service-row fields copied into snapshots and written back during a resync. They include
     * methodresult, methodresult_tag and cache_response, so a kept service keeps its test outcome.
     */
    private static String[] serviceFields = {"sub_abilityid", "methodnumber", "methodename", "methodreq_tag", "methodresult", "methodresult_tag", "cache_response"};
    /**
     * Ability-row fields kept across an ability resync, including the case result fields. The
     * snapshot also stores a "__sub__" key beside them, and that key must not clash with any name
     * here.
     */
    private static String[] abilityFields = {"abilityid", "abilityname", "abilitytype", "caseid", "caseresult", "caseresult_tag"};

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars send their clicks to itemClick, which acts only on the update_ability and
        // update_service keys.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Every source record becomes one ability row, in ascending id order, and the loop index i
        // is both the record index and the row index.
        DynamicObject[] collection = BusinessDataServiceHelper.load("bdm_lqpt_sandbox_req", PropertieUtil.getAllPropertiesSplitByComma("bdm_lqpt_sandbox_req", true), null, "id asc");
        model.batchCreateNewEntryRow("items", collection.length);
        for (int i = 0; i < collection.length; i++) {
            DynamicObject sandBox = collection[i];
            // Each key in abilityjson is used directly as a field name on row i. A key that is not
            // a field of the items entry would make setValue fail.
            JSONObject json = JSONObject.parseObject(sandBox.getString("abilityjson"));
            for (Map.Entry<String, Object> itemEntry : json.entrySet()) {
                model.setValue(itemEntry.getKey(), itemEntry.getValue(), i);
            }
            DynamicObjectCollection items = sandBox.getDynamicObjectCollection("items");
            //创建子表
            model.setEntryCurrentRowIndex("items", i);
            model.batchCreateNewEntryRow("subentryentity", items.size());
            for (int j = 0; j < items.size(); j++) {
                // The four-argument setValue addresses service row j under ability row i. The
                // service rows are written in the collection's stored order, and no seq sort is
                // applied here.
                model.setValue("sub_abilityid", items.get(j).get("sub_abilityid"), j, i);
                model.setValue("methodnumber", items.get(j).get("methodnumber"), j, i);
                model.setValue("methodename", items.get(j).get("methodename"), j, i);
                model.setValue("methodreq_tag", items.get(j).get("methodreq_tag"), j, i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl("items");
        // Starts with the first ability row selected.
        entryGrid.selectRows(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // These three operations share the saved-form check and the sandbox-flag check. Only test
        // and test_single go on to the row checks below.
        if ("test".equals(operateKey)
                || "test_single".equals(operateKey)
                || "downresult".equals(operateKey)) {
            //校验是否保存
            Object pkValue = getModel().getDataEntity().getPkValue();
            // A primary key equal to 0L is taken to mean the record has never been saved.
            if (Objects.equal(pkValue, 0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存", "LqptSandboxPlugin_0", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }

            //校验是否配置沙箱测试标识
            String sxcsbz = ImcConfigUtil.getValue("bdm_lqpt", "sxcsbz");
            // The check passes only when the configured value is exactly the string "1". A null or
            // any other value cancels the operation.
            if (!"1".equals(sxcsbz)) {
                this.getView().showTipNotification(ResManager.loadKDString("未配置沙箱测试标识，请配置后再进行沙箱测试。", "LqptSandboxPlugin_1", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        EntryGrid entryGrid = this.getControl("items");
        EntryGrid subEntryGrid = this.getControl("subentryentity");
        OperateOption option = source.getOption();
        // 参数校验
        if ("test".equals(operateKey)) {
            //测试功能能力，清空子集行选中行
            subEntryGrid.selectRows(new int[]{}, 0);

            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择能力行", "LqptSandboxPlugin_8", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The check compares the localized display text, so caseresult holds that text rather
            // than a code.
            String caseResult = (String) this.getModel().getValue("caseresult", selectRows[0]);
            // Only the first selected ability is checked. A selection of rows 1 and 3 is refused
            // when row 1 is already successful, whatever row 3 holds.
            if (ResManager.loadKDString("成功", "LqptSandboxPlugin_2", "imc-bdm-lqpt", new Object[0]).equals(caseResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试成功无需再次测试。", "LqptSandboxPlugin_3", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }
            //传递selectRows
            option.setVariableValue("selectRows", Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        } else if ("test_single".equals(operateKey)) {
            //传递selectRows
            option.setVariableValue("selectRows", Arrays.stream(entryGrid.getSelectRows()).mapToObj(String::valueOf).collect(Collectors.joining(",")));

            int[] subSelectRows = subEntryGrid.getSelectRows();
            if (subSelectRows == null || subSelectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择服务行", "LqptSandboxPlugin_20", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Reads methodresult with a single row index, as the first selected service row.
            String methodResult = (String) this.getModel().getValue("methodresult", subSelectRows[0]);
            if (ResManager.loadKDString("成功", "LqptSandboxPlugin_2", "imc-bdm-lqpt", new Object[0]).equals(methodResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试成功无需再次测试。", "LqptSandboxPlugin_3", "imc-bdm-lqpt", new Object[0]));
                args.setCancel(true);
                return;
            }
            option.setVariableValue("selectSubRows", Arrays.stream(subSelectRows).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        }
        // Writes the option back so the variables set above reach the operation.
        source.setOption(option);

        //记录选中的entrygrid行
        int[] selectRows = entryGrid.getSelectRows();
        int[] subSelectRows = subEntryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            // Only the first selected index is cached. afterDoOperation reads it back to select
            // the row again after a refresh.
            this.getPageCache().put("selectRow", String.valueOf(selectRows[0]));
        }
        if (subSelectRows != null && subSelectRows.length > 0) {
            this.getPageCache().put("subSelectRow", String.valueOf(subSelectRows[0]));
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        EntryGrid entryGrid = this.getControl("items");
        EntryGrid subEntryGrid = this.getControl("subentryentity");
        if ("downresult".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                // The download is built for the first selected ability row only.
                int selectRow = entryGrid.getSelectRows()[0];

                // Reads the entity with its entries loaded, so item rows and their sub-entries can
                // be walked directly.
                DynamicObject sandbox = this.getModel().getDataEntity(true);
                DynamicObject item = sandbox.getDynamicObjectCollection("items").get(selectRow);
                // The result file is offered only when the ability's case result equals the
                // localized success text.
                if (!ResManager.loadKDString("成功", "LqptSandboxPlugin_2", "imc-bdm-lqpt", new Object[0]).equals(item.getString("caseresult"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请测试成功后再下载结果。", "LqptSandboxPlugin_4", "imc-bdm-lqpt", new Object[0]));
                    return;
                }
                DynamicObjectCollection subItems = item.getDynamicObjectCollection("subentryentity");
                // Joins the methodresult_tag of every service in row order with no separator. Two
                // services tagged "a" and "b" give "ab".
                String caseResult = subItems.stream().map(subItem -> subItem.getString("methodresult_tag")).collect(Collectors.joining());
                InputStream in = new ByteArrayInputStream(caseResult.getBytes(StandardCharsets.UTF_8));
                // The text is encoded as UTF-8 and stored in the temporary file cache under the
                // ability name plus ".txt" with a timeout of 5000. The returned URL is then opened
                // in the view.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(this.getModel().getValue("abilityname", selectRow) + ".txt", in, 5000);
                this.getView().openUrl(url);
                this.getView().showTipNotification(ResManager.loadKDString("下载结果成功", "LqptSandboxPlugin_6", "imc-bdm-lqpt", new Object[0]));
            }
        } else if ("test".equals(afterDoOperationEventArgs.getOperateKey()) || "test_single".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("调用成功，请查看测试结果。", "LqptSandboxPlugin_7", "imc-bdm-lqpt", new Object[0]));
            } else {
                // A failed test shows the error text taken from the operation result instead of
                // the success notice.
                this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult));
            }
            // Refreshing reloads the stored test results into the form and resets the grid
            // selection, which is restored just below.
            this.getView().invokeOperation("refresh");

        }

        //若上次有行被选中，选中指定行
        if (StringUtils.isNotBlank(this.getPageCache().get("selectRow"))) {
            // Selects the indexes cached in beforeDoOperation again, so the user stays on the same
            // ability and service after the refresh.
            entryGrid.selectRows(Integer.parseInt(this.getPageCache().get("selectRow")));
        }
        if (StringUtils.isNotBlank(this.getPageCache().get("subSelectRow"))) {
            subEntryGrid.selectRows(Integer.parseInt(this.getPageCache().get("subSelectRow")));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("update_ability".equals(itemKey) || "update_service".equals(itemKey)) {
            // Both resync actions rewrite the saved record, so an unsaved form is refused just as
            // tests are.
            Object pkValue = getModel().getDataEntity().getPkValue();
            if (Objects.equal(pkValue, 0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存", "LqptSandboxPlugin_0", "imc-bdm-lqpt", new Object[0]));
                return;
            }
            EntryGrid entryGrid = this.getControl("items");
            if ("update_ability".equals(itemKey)) {
                this.updateAbility();
            } else {
                // Updating services works on a single ability: the first selected row.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择能力行", "LqptSandboxPlugin_8", "imc-bdm-lqpt", new Object[0]));
                    return;
                }
                this.updateService(selectRows[0]);
            }
        }
    }

    /**
     * 加载数据源能力列表
     */
    private List<DynamicObject> loadSourceAbilities() {
        // Loads every source record, with all properties, in ascending id order. That order
        // decides the order of the rebuilt ability rows.
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "bdm_lqpt_sandbox_req",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_lqpt_sandbox_req", true),
                null,
                "id asc");
        if (result == null) {
            // A null load is turned into an exception. The catch block in updateAbility then shows
            // it as an operation failure.
            throw new RuntimeException(ResManager.loadKDString("从沙箱测试请求单据加载能力列表失败", "LqptSandboxPlugin_16", "imc-bdm-lqpt", new Object[0]));
        }
        return Arrays.asList(result);
    }

    /**
     * 加载指定能力的数据源服务列表
     */
    private DynamicObject loadSourceServices(String abilityId) {
        // Matches source records on abilityid and returns the first match in id order, or null
        // when nothing matches.
        QFilter filter = new QFilter("abilityid", "=", abilityId);
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "bdm_lqpt_sandbox_req",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_lqpt_sandbox_req", true),
                filter.toArray(),
                "id asc");
        return result != null && result.length > 0 ? result[0] : null;
    }

    /**
     * 向能力行追加服务行
     */
    private void appendServiceRows(IDataModel model, int itemRowIndex, List<DynamicObject> serviceList) {
        // Adding nothing leaves the model untouched, so an empty source service list creates no
        // rows.
        if (serviceList == null || serviceList.isEmpty()) {
            return;
        }
        model.setEntryCurrentRowIndex("items", itemRowIndex);
        // New rows go after any rows the ability already has, so indexes start at the current
        // count. For a freshly created ability row that count is 0.
        int existingCount = model.getEntryRowCount("subentryentity");
        model.batchCreateNewEntryRow("subentryentity", serviceList.size());
        for (int j = 0; j < serviceList.size(); j++) {
            DynamicObject svc = serviceList.get(j);
            model.setValue("sub_abilityid", svc.get("sub_abilityid"), existingCount + j, itemRowIndex);
            model.setValue("methodnumber", svc.get("methodnumber"), existingCount + j, itemRowIndex);
            model.setValue("methodename", svc.get("methodename"), existingCount + j, itemRowIndex);
            model.setValue("methodreq_tag", svc.get("methodreq_tag"), existingCount + j, itemRowIndex);
        }
    }

    /**
     * 根据当前 caseresult 调整能力测试结果
     */
    private String adjustCaseResult(String currentCaseResult) {
        // A success on the ability becomes partial success, because newly added services have no
        // result yet. Any other value is returned unchanged.
        if (ResManager.loadKDString("成功", "LqptSandboxPlugin_2", "imc-bdm-lqpt", new Object[0]).equals(currentCaseResult)) {
            return ResManager.loadKDString("部分成功", "LqptSandboxTestCaseOp_4", "imc-bdm-lqpt", new Object[0]);
        }
        return currentCaseResult;
    }

    /**
     * 构建操作结果消息（新增与删除数量）
     */
    private String buildResultMessage(int addedCount, int removedCount, String type) {
        StringBuilder sb = new StringBuilder();
        // The unit word depends on type: "ability" or "service" choose their own words, and any
        // other value gets a generic record unit.
        String unit = "ability".equals(type) ? ResManager.loadKDString("个能力", "LqptSandboxPlugin_13", "imc-bdm-lqpt", new Object[0])
                : "service".equals(type) ? ResManager.loadKDString("个服务", "LqptSandboxPlugin_14", "imc-bdm-lqpt", new Object[0])
                : ResManager.loadKDString("条记录", "LqptSandboxPlugin_15", "imc-bdm-lqpt", new Object[0]);

        // Each count appears only when above zero, and a full-width comma joins the two parts. For
        // 2 added and 1 removed services the message is the added phrase with 2 and the unit, then
        // the comma, then the removed phrase with 1 and the unit. Callers return before this point
        // when both counts are zero.
        if (addedCount > 0) {
            sb.append(ResManager.loadKDString("成功新增", "LqptSandboxPlugin_12", "imc-bdm-lqpt", new Object[0])).append(" ").append(addedCount).append(" ").append(unit);
        }
        if (removedCount > 0) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(ResManager.loadKDString("成功删除", "LqptSandboxPlugin_19", "imc-bdm-lqpt", new Object[0])).append(" ").append(removedCount).append(" ").append(unit);
        }
        return sb.toString();
    }

    /**
     * 按数据源同步单个能力的服务列表（新增与删除服务）
     */
    private void updateService(int itemRowIndex) {
        try {
            String abilityId = (String) this.getModel().getValue("abilityid", itemRowIndex);

            // Resolves the source record through the ability id stored on the form row.
            DynamicObject sourceAbility = loadSourceServices(abilityId);
            if (sourceAbility == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到对应的能力数据源", "LqptSandboxPlugin_9", "imc-bdm-lqpt", new Object[0]));
                return;
            }

            DynamicObjectCollection sourceServices = sourceAbility.getDynamicObjectCollection("items");
            // The source services are sorted by seq, and that order decides the order of the
            // rebuilt service rows.
            sourceServices.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));

            IDataModel model = this.getModel();
            // Makes this ability current, so the count and the row operations below apply to its
            // service rows.
            model.setEntryCurrentRowIndex("items", itemRowIndex);
            int subCount = model.getEntryRowCount("subentryentity");

            // 按现有行拍摄快照，用 methodnumber 建立映射
            Map<String, Map<String, Object>> subSnapshot = new LinkedHashMap<>();
            for (int j = 0; j < subCount; j++) {
                Object val = model.getValue("methodnumber", j, itemRowIndex);
                // Service rows without a methodnumber are left out of the snapshot and are lost in
                // the rebuild. When two rows share a methodnumber, the later row's values win.
                if (val != null) {
                    Map<String, Object> row = new HashMap<>(8);
                    for (String sf : serviceFields) {
                        row.put(sf, model.getValue(sf, j, itemRowIndex));
                    }
                    subSnapshot.put(val.toString(), row);
                }
            }

            // 按 methodnumber 统计新增和删除数量
            Set<String> sourceMethodSet = sourceServices.stream()
                    .map(s -> s.getString("methodnumber"))
                    .collect(Collectors.toSet());
            // Counts are taken by methodnumber. Existing {m1, m2} against a source {m2, m3} gives
            // 1 deleted and 1 new.
            int deletedCount = (int) subSnapshot.keySet().stream()
                    .filter(m -> !sourceMethodSet.contains(m))
                    .count();
            int newCount = (int) sourceServices.stream()
                    .filter(s -> !subSnapshot.containsKey(s.getString("methodnumber")))
                    .count();

            // When nothing is added or removed, the method stops here, with no save and no
            // reordering, even if the seq order differs.
            if (newCount == 0 && deletedCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前服务列表已是最新，无需更新", "LqptSandboxPlugin_10", "imc-bdm-lqpt", new Object[0]));
                return;
            }

            // 删除现有服务行
            for (int j = subCount - 1; j >= 0; j--) {
                // Deletes from the last index down so that the remaining rows keep their indexes
                // while the loop runs.
                model.deleteEntryRow("subentryentity", j);
            }

            // 按数据源重建所有服务行，按 methodnumber 匹配快照
            model.setEntryCurrentRowIndex("items", itemRowIndex);
            model.batchCreateNewEntryRow("subentryentity", sourceServices.size());

            for (int j = 0; j < sourceServices.size(); j++) {
                DynamicObject src = sourceServices.get(j);
                String methodNumber = src.getString("methodnumber");
                Map<String, Object> existing = subSnapshot.get(methodNumber);

                if (existing != null) {
                    // 已存在的服务：按 methodnumber 沿用现有行
                    for (String sf : serviceFields) {
                        // A service that still exists gets back every saved field, including its
                        // test results and cached response.
                        model.setValue(sf, existing.get(sf), j, itemRowIndex);
                    }
                } else {
                    // 新服务：从 source 填充基本字段
                    model.setValue("sub_abilityid", src.get("sub_abilityid"), j, itemRowIndex);
                    model.setValue("methodnumber", src.get("methodnumber"), j, itemRowIndex);
                    model.setValue("methodename", src.get("methodename"), j, itemRowIndex);
                    model.setValue("methodreq_tag", src.get("methodreq_tag"), j, itemRowIndex);
                }
            }

            // 新增过服务则调整能力测试结果
            if (newCount > 0) {
                // The ability result is lowered only when services were added. Removing services
                // alone leaves it unchanged.
                String currentResult = (String) model.getValue("caseresult", itemRowIndex);
                model.setValue("caseresult", adjustCaseResult(currentResult), itemRowIndex);
            }

            // Saves first and then refreshes, so the form shows the rows as they were stored. The
            // success message is shown last.
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(buildResultMessage(newCount, deletedCount, "service"));
        } catch (Exception e) {
            // Any failure in loading, rebuilding or saving ends here and shows the exception
            // message in the failure text.
            this.getView().showTipNotification(ResManager.loadKDString("操作失败：%s", "LqptSandboxPlugin_17", "imc-bdm-lqpt", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 按数据源同步能力列表（新增与删除能力）
     */
    private void updateAbility() {
        try {
            List<DynamicObject> sourceAbilities = this.loadSourceAbilities();

            IDataModel model = this.getModel();
            int itemCount = model.getEntryRowCount("items");

            // 为每行能力拍摄字段 + 子服务快照，按 abilityid 建立映射
            Map<String, Map<String, Object>> snapshot = new LinkedHashMap<>();
            for (int i = 0; i < itemCount; i++) {
                Object abilityIdVal = model.getValue("abilityid", i);
                // Ability rows with no abilityid are skipped. They are not in the snapshot, so the
                // rebuild drops them.
                if (abilityIdVal == null) {
                    continue;
                }
                String abilityId = String.valueOf(abilityIdVal);

                Map<String, Object> rowData = new HashMap<>(6);
                for (String f : abilityFields) {
                    rowData.put(f, model.getValue(f, i));
                }

                // Makes row i current so that the sub-entry count applies to this ability's
                // services.
                model.setEntryCurrentRowIndex("items", i);
                int subCount = model.getEntryRowCount("subentryentity");
                List<Map<String, Object>> subList = new ArrayList<>(subCount);
                for (int j = 0; j < subCount; j++) {
                    Map<String, Object> subRow = new HashMap<>(8);
                    for (String sf : serviceFields) {
                        subRow.put(sf, model.getValue(sf, j, i));
                    }
                    subList.add(subRow);
                }
                // The service list is stored under its own key in the same map as the ability
                // fields. The rebuild reads it back from there.
                rowData.put("__sub__", subList);
                snapshot.put(abilityId, rowData);
            }

            // 按 abilityId 统计新增和删除数量
            Set<String> sourceIdSet = sourceAbilities.stream()
                    .map(s -> s.getString("abilityid"))
                    .collect(Collectors.toSet());
            // Counts are taken by ability id. Existing {A, B, C} against a source {B, C, D} gives
            // 1 deleted (A) and 1 new (D).
            int deletedCount = (int) snapshot.keySet().stream()
                    .filter(id -> !sourceIdSet.contains(id))
                    .count();
            int newCount = (int) sourceAbilities.stream()
                    .filter(s -> !snapshot.containsKey(s.getString("abilityid")))
                    .count();

            if (newCount == 0 && deletedCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前能力列表已是最新，无需更新", "LqptSandboxPlugin_11", "imc-bdm-lqpt", new Object[0]));
                return;
            }

            // 清空所有现有行
            for (int i = itemCount - 1; i >= 0; i--) {
                // Each ability is made current and its services are cleared before the ability row
                // itself is deleted. Going from the last row down keeps the lower indexes valid.
                model.setEntryCurrentRowIndex("items", i);
                int subCount = model.getEntryRowCount("subentryentity");
                for (int j = subCount - 1; j >= 0; j--) {
                    model.deleteEntryRow("subentryentity", j);
                }
                model.deleteEntryRow("items", i);
            }

            // 按数据源重建所有能力行，按 abilityId 匹配快照沿用
            model.batchCreateNewEntryRow("items", sourceAbilities.size());
            for (int i = 0; i < sourceAbilities.size(); i++) {
                DynamicObject src = sourceAbilities.get(i);
                String abilityId = src.getString("abilityid");
                Map<String, Object> rowData = snapshot.get(abilityId);

                if (rowData != null) {
                    // 已存在的能力：沿用快照中的测试结果与子服务
                    for (String f : abilityFields) {
                        // A kept ability gets back its saved fields, so earlier test results
                        // survive even when other abilities change.
                        model.setValue(f, rowData.get(f), i);
                    }
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> subList = (List) rowData.get("__sub__");
                    if (subList != null && !subList.isEmpty()) {
                        // Row i must be current before its restored services are created under it.
                        model.setEntryCurrentRowIndex("items", i);
                        model.batchCreateNewEntryRow("subentryentity", subList.size());
                        for (int j = 0; j < subList.size(); j++) {
                            for (String sf : serviceFields) {
                                model.setValue(sf, subList.get(j).get(sf), j, i);
                            }
                        }
                    }
                } else {
                    // 新能力：从 source JSON 填充字段 + 拉取子服务
                    JSONObject json = JSONObject.parseObject(src.getString("abilityjson"));
                    for (Map.Entry<String, Object> entry : json.entrySet()) {
                        model.setValue(entry.getKey(), entry.getValue(), i);
                    }
                    DynamicObjectCollection srcServices = src.getDynamicObjectCollection("items");
                    // Unlike a new form, services added here are sorted by seq before they are
                    // appended.
                    srcServices.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                    appendServiceRows(model, i, srcServices);
                }
            }


            // The save and refresh happen only when something changed. An exception in either step
            // is caught below.
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(buildResultMessage(newCount, deletedCount, "ability"));
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败：%s", "LqptSandboxPlugin_17", "imc-bdm-lqpt", new Object[]{e.getMessage()}));
        }
    }
}
