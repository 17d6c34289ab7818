// Stand-in for the host platform's kd.bos.logging.LogFactory: logs go to stderr, "{}" placeholders
// are filled in order, a trailing Throwable that no placeholder takes prints its stack trace.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StdLog(name.substring(name.lastIndexOf('.') + 1));
    }

    private static final class StdLog implements Log {
        private final String name;

        StdLog(String name) {
            this.name = name;
        }

        private void log(String level, String msg, Object[] args, Throwable t) {
            StringBuilder sb = new StringBuilder(msg == null ? "null" : msg);
            int used = 0;
            if (args != null) {
                for (int from = 0; used < args.length; used++) {
                    int at = sb.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    String v = String.valueOf(args[used]);
                    sb.replace(at, at + 2, v);
                    from = at + v.length();
                }
                if (t == null && used < args.length && args[args.length - 1] instanceof Throwable) {
                    t = (Throwable) args[args.length - 1];
                }
            }
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        public void info(String msg) { log("INFO", msg, null, null); }
        public void info(String msg, Object... args) { log("INFO", msg, args, null); }
        public void info(String msg, Throwable t) { log("INFO", msg, null, t); }
        public void warn(String msg, Object... args) { log("WARN", msg, args, null); }
        public void error(String msg) { log("ERROR", msg, null, null); }
        public void error(String msg, Object... args) { log("ERROR", msg, args, null); }
        public void error(String msg, Throwable t) { log("ERROR", msg, null, t); }
        /**
         * Always true in this stub, so info messages guarded by it always print; the platform's
         * logger answers by its configured level.
         */
        public boolean isInfoEnabled() { return true; }
    }
}
