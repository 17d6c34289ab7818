// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the org tree is
// table t_standin_org_structure (forgid, fparentid) of standin.sql; the root org is the platform's
// fixed 100000.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.db.Db;

public class OrgUnitServiceHelper {
    public static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }

    /** All orgs below orgId in the tree (children, their children, ...), orgId first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.add(orgId);
        }
        List<Long> level = new ArrayList<>();
        level.add(orgId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long parent : level) {
                next.addAll(Db.query("select forgid from t_standin_org_structure where fparentid = ? order by forgid",
                        new Object[]{parent}, rs -> {
                            List<Long> ids = new ArrayList<>();
                            while (rs.next()) {
                                ids.add(rs.getLong(1));
                            }
                            return ids;
                        }));
            }
            next.removeIf(id -> !found.add(id) || id == orgId);
            level = next;
        }
        return new ArrayList<>(found);
    }
}
