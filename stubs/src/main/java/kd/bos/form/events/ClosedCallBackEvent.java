// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    public ClosedCallBackEvent(Object source) {
        super(source);
    }
}
