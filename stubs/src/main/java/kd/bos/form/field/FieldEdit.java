// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The field's property; a field the model has no metadata for gets a plain one. */
    public IDataEntityProperty getProperty() {
        return standin.host.FormModel.property(view.getModel(), key);
    }
}
