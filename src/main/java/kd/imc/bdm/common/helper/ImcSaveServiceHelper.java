/*
 * Wraps SaveServiceHelper so callers can pass one object, an array or a list. Every overload first
 * drops null or empty input and only then calls the platform, so nothing is sent when there is
 * nothing to save.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票云数据保存：单个对象、数组、列表统一保存或更新，无数据时不调用
 */
public class ImcSaveServiceHelper {

    /**
     * A single object is wrapped in a one-element array, the form SaveServiceHelper takes.
     */
    public static void save(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    public static void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    public static void save(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            // The list is copied into an array in its own order; toArray with a zero-length array
            // lets the list size the result.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    public static void update(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    public static void update(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    public static void update(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }
}
