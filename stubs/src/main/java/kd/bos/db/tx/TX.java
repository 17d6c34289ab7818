// Stand-in for the host platform's kd.bos.db.tx.TX (transactions) on the stand-in's one connection:
// see TXHandle.
package kd.bos.db.tx;

public class TX {
    /**
     * Unlike the host's independent new transaction, a handle opened inside another commits only
     * when the outermost one closes.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
