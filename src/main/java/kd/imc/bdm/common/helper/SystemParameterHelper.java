/*
 * Reads per-organization parameters of the bdm application and hands them back as text.
 */
package kd.imc.bdm.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数
 */
public class SystemParameterHelper {

    /**
     * 发票云基础数据应用
     */
    private static final String BDM_APP = "bdm";

    /**
     * 组织的基础数据应用参数值，未设置时为 null
     */
    public static String getBdmParameter(long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.loadAppParameter(BDM_APP, orgId, paramKey);
        // Any non-null value becomes its toString form, so callers compare text; an unset value
        // stays null.
        return value == null ? null : value.toString();
    }
}
