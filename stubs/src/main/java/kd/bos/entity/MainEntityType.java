// Stand-in for the host platform's kd.bos.entity.MainEntityType: an entity with its table (see
// EntityMetadataCache for how the stand-in reads it from the database).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table, null, false);
    }
}
