/*
 * Walks an entity's metadata from EntityMetadataCache and lists its property names. It can
 * optionally descend into entries and sub-entries, adding dotted prefixes. The comma form just
 * joins that list.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体字段
 */
public class PropertieUtil {

    /**
     * 实体的全部字段，以逗号分隔
     *
     * @param containEntry 是否包含分录（及子分录）字段
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean containEntry) {
        return String.join(",", addFieldKey(entityName, containEntry));
    }

    /**
     * 实体的全部字段标识；包含分录时，分录字段写作“分录标识.字段标识”
     *
     * @param containEntry 是否包含分录（及子分录）字段
     */
    public static List<String> addFieldKey(String entityName, boolean containEntry) {
        List<String> fieldKeys = new ArrayList<>();
        addFieldKey(fieldKeys, EntityMetadataCache.getDataEntityType(entityName), "", containEntry);
        return fieldKeys;
    }

    private static void addFieldKey(List<String> fieldKeys, DynamicObjectType type, String prefix, boolean containEntry) {
        for (DynamicProperty property : type.getDynamicProperties()) {
            // Example: fields id and billno plus an entry items holding qty give
            // id,billno,items.qty. With containEntry false, items and its fields are left out. The
            // entry's own name is never listed.
            if (property.getKind() != DynamicProperty.Kind.ENTRY) {
                fieldKeys.add(prefix + property.getName());
            } else if (containEntry) {
                // The recursion passes true, so sub-entries appear as items.sub.field.
                addFieldKey(fieldKeys, property.getItemType(), prefix + property.getName() + ".", true);
            }
        }
    }
}
