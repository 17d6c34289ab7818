// Stand-in for the host platform's kd.bos.context.RequestContext: one context per thread, copied
// into worker threads with copyAndSet; the stand-in runs as an administrator of one account.
package kd.bos.context;

import java.util.UUID;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String userId = System.getProperty("standin.userId", "1");
    private String accountId = System.getProperty("standin.accountId", "standin");

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx == null ? new RequestContext() : ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    private RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getAccountId() {
        return accountId;
    }
}
