// Stand-in for the host platform's kd.bos.db.DB: runs the given SQL unchanged, with '?' parameters,
// against the stand-in H2 database (standin.db.Db).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import standin.db.Db;

public class DB {
    /** Runs one statement; true when it is a query or changed at least one row. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Db.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Db.executeBatch(sql, paramsList);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler::handle);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Db.queryDataSet(sql, (Object[]) null);
    }
}
