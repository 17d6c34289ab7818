// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache. The stand-in has no metadata
// files: an entity's metadata is read from the stand-in H2 database's own JDBC metadata.
//
// Conventions (schema.sql follows them):
// - entity e = table t_e with key column fid (and no fentryid / fdetailid); field f = column ff
//   (one leading "f" dropped); primary key "id" = fid
//   (bigint, or varchar where the code sets string ids).
// - entry x of e = table t_e_x with columns fentryid (key), fid (parent), fseq (property "seq");
//   sub-entry y of entry x = table t_e_x_y with fdetailid (key), fentryid (parent), fseq.
//   A table t_e_x counts as an entry only if it has fentryid (t_e_x_y only if it has fdetailid),
//   so t_e_log with its own fid is another entity, not an entry.
// - column comments: a single word such as 'bdm_org' = a basedata reference holding the target's
//   id (target = entity bdm_org); 'locale' = multilingual text (OrmLocaleValue), the default language's text stored. Any other
//   comment (with a space etc.) is ignored.
// - new ids: a saved object without id (0L / "" / null) gets the next value of sequence standin_seq
//   (as text for a varchar key); DBServiceHelper.genGlobalLongId() takes from the same sequence.
// - plain values start as "" / 0 / false (dates null), like the host.
package kd.bos.entity;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.db.Meta;

public class EntityMetadataCache {
    /** The entity's type; a KDException when no table t_{name} exists. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = Meta.entity(name);
        if (type == null) {
            throw new KDException(new ErrorCode("bos.metadata", "实体" + name + "不存在（无表 t_" + name + "）"));
        }
        return type;
    }

    /**
     * Stand-in only (the host has metadata for every form): true when entity {@code name} has a
     * table t_{name} in the stand-in database, i.e. forms with this id bind to stored data.
     */
    public static boolean hasTable(String name) {
        return Meta.entity(name) != null;
    }
}
