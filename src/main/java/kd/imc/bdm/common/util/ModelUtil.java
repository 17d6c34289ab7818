/*
 * Copies a DynamicObject's values into a form plugin's data model, matching by property name.
 * Plain fields go through setValue. Entry collections are handled by clearing the form's entry and
 * recreating one row per source row. Primary keys are never copied, and names the form's type
 * lacks are skipped.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面模型
 */
public class ModelUtil {

    /**
     * 将动态对象的表头字段及分录行（不含主键）赋值到插件界面的同名字段、同名分录；界面没有的字段不赋值
     */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject dynamicObject, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        DynamicObjectType modelType = model.getDataEntity().getDataEntityType();
        for (DynamicProperty property : dynamicObject.getDataEntityType().getDynamicProperties()) {
            String name = property.getName();
            // Skipping PK keeps the form record's own id. hasProperty treats an open model type as
            // having every name.
            if (property.getKind() == DynamicProperty.Kind.PK || !hasProperty(modelType, name)) {
                continue;
            }
            if (property.getKind() != DynamicProperty.Kind.ENTRY) {
                model.setValue(name, dynamicObject.get(name));
                continue;
            }
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(name);
            // The entry is cleared first so that the new rows take indexes 0 to n-1 and line up
            // with i. An empty source leaves the entry empty.
            model.deleteEntryData(name);
            if (rows.isEmpty()) {
                continue;
            }
            model.batchCreateNewEntryRow(name, rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                for (DynamicProperty field : property.getItemType().getDynamicProperties()) {
                    // Nested entries inside a row are not copied, and row field names are not
                    // checked against the form's entry type.
                    if (field.getKind() != DynamicProperty.Kind.PK && field.getKind() != DynamicProperty.Kind.ENTRY) {
                        model.setValue(field.getName(), row.get(field.getName()), i);
                    }
                }
            }
        }
    }

    private static boolean hasProperty(DynamicObjectType type, String name) {
        return type.isOpen() || type.hasProperty(name);
    }
}
