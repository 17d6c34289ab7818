// Stand-in for the host platform's kd.bos.db.tx.TX (transactions); nothing of the project rolls back,
// so each statement commits on its own.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
