// Stand-in for the host platform (kd.bos.*) (see the class comment).
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Stand-in for the host platform (kd.bos.*): only the members the project calls. The host
 * (standin.Host) binds the view and fires the events.
 */
public abstract class AbstractFormPlugin {
    private IFormView view;
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();

    /** Host side: binds the plug-in to its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String k : keys) {
            clickKeys.add(k);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String k : keys) {
            itemClickKeys.add(k);
        }
    }

    /** Host side: the controls whose clicks reach click(). */
    public Set<String> getClickListenerKeys() {
        return clickKeys;
    }

    /** Host side: the toolbars whose item clicks reach itemClick(). */
    public Set<String> getItemClickListenerKeys() {
        return itemClickKeys;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }
}
