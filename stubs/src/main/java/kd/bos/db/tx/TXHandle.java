// Stand-in for the host platform's kd.bos.db.tx.TXHandle. The stand-in database has one connection for
// the process, so a transaction holds every statement run while it is open: the first open handle turns
// auto-commit off and the last one to close commits; markRollback undoes what ran since its handle
// opened (back to its savepoint) when the handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import standin.db.Db;

public class TXHandle implements AutoCloseable {
    private static int open;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        synchronized (Db.LOCK) {
            try {
                Connection conn = Db.connection();
                if (open++ == 0) {
                    conn.setAutoCommit(false);
                }
                savepoint = conn.setSavepoint();
            } catch (SQLException e) {
                throw new IllegalStateException("stand-in transaction: " + e.getMessage(), e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (Db.LOCK) {
            try {
                Connection conn = Db.connection();
                if (rollback) {
                    conn.rollback(savepoint);
                }
                if (--open == 0) {
                    conn.commit();
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("stand-in transaction: " + e.getMessage(), e);
            }
        }
    }
}
