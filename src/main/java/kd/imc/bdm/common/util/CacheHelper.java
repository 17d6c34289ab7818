/*
 * Puts and reads string values, counters and queues in the shared distributed cache region imc,
 * looking the region up on every call.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 发票云分布式缓存
 */
public class CacheHelper {

    private static final String REGION = "imc";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * 缓存值，timeoutSeconds 秒后失效
     */
    public static void put(String key, String value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    public static String get(String key) {
        Object value = cache().get(key);
        return value == null ? null : value.toString();
    }

    public static void remove(String key) {
        cache().remove(key);
    }

    /**
     * 计数加一并返回加后的值；计数新建时设置 timeoutSeconds 秒后失效
     */
    public static long inc(String key, int timeoutSeconds) {
        long count = cache().inc(key);
        // Only the increment that creates the counter sets its lifetime. With 60 seconds, the
        // first call returns 1 and starts the window, and later calls return 2, 3 and so on
        // without extending it.
        if (count == 1L) {
            cache().expireAfter(key, timeoutSeconds);
        }
        return count;
    }

    /**
     * 值放入列表头部
     */
    public static void lpush(String key, String value) {
        // Pushing to the head and popping from the tail with rpop makes the list a first-in,
        // first-out queue.
        cache().lpush(key, value);
    }

    /**
     * 取出列表尾部的值，列表为空时为 null
     */
    public static String rpop(String key) {
        return cache().rpop(key);
    }
}
