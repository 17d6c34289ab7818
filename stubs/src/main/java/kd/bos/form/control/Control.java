// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
