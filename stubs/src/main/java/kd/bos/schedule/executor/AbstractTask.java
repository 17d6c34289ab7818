// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> map) throws KDException;

    /** No message handler: the task runs on its own. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    public boolean isSupportReSchedule() {
        return false;
    }
}
