/*
 * Reads the invsm_param_configuration rows of one config_type into an ordered key-to-value map.
 * The map is kept as a JSON string in CacheHelper for thirty minutes, under imc_config_ followed
 * by the type. Both getValue overloads go through that cached map. removeCache drops the entry, so
 * the next read queries the table again.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云参数配置（invsm_param_configuration）读取，按配置类型缓存
 */
public class ImcConfigUtil {

    private static final String ENTITY = "invsm_param_configuration";

    private static final String CACHE_PREFIX = "imc_config_";

    /**
     * 缓存有效期（秒）
     */
    private static final int CACHE_SECONDS = 30 * 60;

    /**
     * 取某类型的全部配置（配置项 -> 配置值），没有配置时为空 Map
     */
    public static Map<String, String> getValue(String configType) {
        String cacheKey = CACHE_PREFIX + configType;
        // A cache hit is parsed into a fresh LinkedHashMap, so callers may change the returned map
        // without touching the cached copy.
        String cache = CacheHelper.get(cacheKey);
        if (cache != null) {
            return JSON.parseObject(cache, new TypeReference<LinkedHashMap<String, String>>() {});
        }
        Map<String, String> values = new LinkedHashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray());
        // Rows with an empty config_key are skipped. When two rows share a key, the later row's
        // value wins.
        for (DynamicObject row : rows) {
            String key = row.getString("config_key");
            if (StringUtils.isNotEmpty(key)) {
                values.put(key, row.getString("config_value"));
            }
        }
        // An empty map is cached too, so a missing configuration stays missing for up to 30
        // minutes unless removeCache is called.
        CacheHelper.put(cacheKey, JSON.toJSONString(values), CACHE_SECONDS);
        return values;
    }

    /**
     * 取某类型下某一配置项的值，没有配置时为 null
     */
    public static String getValue(String configType, String configKey) {
        return getValue(configType).get(configKey);
    }

    /**
     * 清除某类型的配置缓存，下次读取时从配置表重新加载
     */
    public static void removeCache(String configType) {
        CacheHelper.remove(CACHE_PREFIX + configType);
    }
}
