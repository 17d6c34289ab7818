// Stand-in for the host platform's kd.bos.db.ResultSetHandler.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
