// Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: ids from the stand-in
// database's sequence standin_seq (the one saves use).
package kd.bos.servicehelper;

import standin.db.Db;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Db.nextId();
    }
}
