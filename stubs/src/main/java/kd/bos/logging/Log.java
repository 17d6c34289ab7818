// Stand-in for the host platform's kd.bos.logging.Log (prints to stderr, see LogFactory).
package kd.bos.logging;

public interface Log {
    void info(String msg);
    void info(String msg, Object... args);
    void info(String msg, Throwable t);
    void warn(String msg, Object... args);
    void error(String msg);
    void error(String msg, Object... args);
    void error(String msg, Throwable t);
    boolean isInfoEnabled();
}
