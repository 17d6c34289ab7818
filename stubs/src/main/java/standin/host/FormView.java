// Stand-in for the host platform's runtime (see the class comment).
package standin.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

/**
 * Stand-in for the host platform's form view (kd.bos.form.IFormView) with its page cache. Every
 * effect the user would see (notifications, messages, shown forms, URLs, close, data returned to
 * the parent, invoked operations, title) is recorded as one line in {@link #getEffects()}. The
 * methods below the IFormView part fire the plug-in's events the way the host does.
 */
public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final AbstractFormPlugin plugin;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> effects = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormModel model, AbstractFormPlugin plugin) {
        this.showParameter = showParameter;
        this.model = model;
        this.plugin = plugin;
        plugin.setView(this);
        model.setListener(plugin::propertyChanged);
    }

    // ---- what tests and the runner read ----

    public List<String> getEffects() {
        return effects;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    private void effect(String kind, Object detail) {
        effects.add(kind + (detail == null ? "" : ": " + detail));
    }

    // ---- IFormView ----

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    /** An entry's grid is an EntryGrid; any other key a field edit (which also serves as button). */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> model.isEntry(k) ? new EntryGrid(k, this) : new FieldEdit(k, this));
    }

    @Override
    public void showSuccessNotification(String message) {
        effect("showSuccessNotification", message);
    }

    @Override
    public void showTipNotification(String message) {
        effect("showTipNotification", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is dropped, so this records the same effect as the one-argument call; the host
        // keeps the notification on screen for that long.
        effect("showTipNotification", message);
    }

    @Override
    public void showErrorNotification(String message) {
        effect("showErrorNotification", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        effect("showMessage[" + type + "]", message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            m.put("billFormId", ((ListShowParameter) p).getBillFormId());
            m.put("lookUp", ((ListShowParameter) p).isLookUp());
            m.put("multiSelect", ((ListShowParameter) p).isMultiSelect());
        }
        m.put("showType", p.getOpenStyle().getShowType());
        m.put("targetKey", p.getOpenStyle().getTargetKey());
        m.put("customParams", Host.plain(p.getCustomParams()));
        m.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
        effect("showForm", JSON.toJSONString(m));
    }

    @Override
    public void openUrl(String url) {
        effect("openUrl", url);
    }

    @Override
    public void close() {
        closed = true;
        effect("close", null);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        effect("returnDataToParent", JSON.toJSONString(Host.plain(data)));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        effect("invokeOperation", operateKey);
        return doOperation(operateKey);
    }

    @Override
    public void updateView(String key) {
        // Only records the key; the host would redraw that control from the model's current
        // values.
        effect("updateView", key);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        effect("setFormTitle", title == null ? null : title.getLocaleValue());
    }

    // ---- the host's events ----

    /** Opening: registerListener, afterCreateNewData (new data only), afterBindData. */
    public void open() {
        plugin.registerListener(new EventObject(this));
        if (isNew()) {
            model.setInit(true);
            try {
                plugin.afterCreateNewData(new EventObject(model));
            } finally {
                model.setInit(false);
            }
        }
        bind();
    }

    private boolean isNew() {
        Object pk = model.getDataEntity().getPkValue();
        return pk == null || "0".equals(pk.toString()) || "".equals(pk.toString());
    }

    private void bind() {
        plugin.afterBindData(new EventObject(this));
    }

    /** A button click reaches click() when the plug-in listens to that control. */
    public void click(String key) {
        if (plugin.getClickListenerKeys().contains(key)) {
            plugin.click(new EventObject(getControl(key)));
        } else {
            effect("click " + key, "no click listener");
        }
    }

    /**
     * A toolbar item: beforeItemClick (may cancel), itemClick, then its operation if it has one. A
     * form plug-in hears item clicks once it listens to a toolbar; a list plug-in always does.
     */
    public void itemClick(String itemKey, String operationKey) {
        if (plugin.getItemClickListenerKeys().isEmpty() && !(plugin instanceof AbstractListPlugin)) {
            effect("item " + itemKey, "no item click listener");
            return;
        }
        Control toolbar = getControl(plugin.getItemClickListenerKeys().isEmpty() ? "toolbarap"
                : plugin.getItemClickListenerKeys().iterator().next());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        plugin.beforeItemClick(before);
        if (before.isCancel()) {
            effect("item " + itemKey, "cancelled");
            return;
        }
        plugin.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey));
        if (operationKey != null && !operationKey.isEmpty()) {
            doOperation(operationKey);
        }
    }

    /**
     * An operation through the view: beforeDoOperation (may cancel), the operation (save stores the
     * model's object; refresh reloads and binds again; any other key succeeds doing nothing), then
     * afterDoOperation.
     */
    public OperationResult doOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            effect("operation " + operateKey, "cancelled");
            return result;
        }
        DynamicObject data = model.getDataEntity(true);
        if ("save".equals(operateKey) && model.isBound()) {
            SaveServiceHelper.save(new DynamicObject[]{data});
            result.getSuccessPkIds().add(data.getPkValue());
        } else if ("refresh".equals(operateKey)) {
            model.reload();
            bind();
        }
        effect("operation " + operateKey, result.isSuccess() ? "success" : "failed " + JSON.toJSONString(result));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    /** Selects rows of an entry grid. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }

    /** A child form opened with a close callback was closed. */
    public void closedCallBack() {
        plugin.closedCallBack(new ClosedCallBackEvent(this));
    }

    /** propertyChanged for a field (as if the user had just entered its present value). */
    public void propertyChanged(String key) {
        plugin.propertyChanged(new PropertyChangedArgs(FormModel.property(model, key)));
    }
}
