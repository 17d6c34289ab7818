// Stand-in for the host platform's kd.bos.orm.query.QCP (compare operators of QFilter).
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
