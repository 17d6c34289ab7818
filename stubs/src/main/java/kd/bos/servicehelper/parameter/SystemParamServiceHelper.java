// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: app
// parameters are rows of table t_standin_app_param (fapp, forgid, fkey, fvalue) of standin.sql.
package kd.bos.servicehelper.parameter;

import standin.db.Db;

public class SystemParamServiceHelper {
    /** The value of app parameter key for the org, or null when none is set. */
    public static Object loadAppParameter(String appId, long orgId, String key) {
        return Db.query("select fvalue from t_standin_app_param where fapp = ? and forgid = ? and fkey = ?",
                new Object[]{appId, orgId, key}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
