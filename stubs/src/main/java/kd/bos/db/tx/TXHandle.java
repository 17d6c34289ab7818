// Stand-in for the host platform's kd.bos.db.tx.TXHandle. The stand-in database runs in auto-commit
// (nothing of the project rolls back), so closing a handle has nothing to do.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
