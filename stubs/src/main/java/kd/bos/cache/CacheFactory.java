// Stand-in for the host platform's kd.bos.cache.CacheFactory: in-process caches.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final ConcurrentHashMap<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();
    private static final TempFileCache TEMP_FILES = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
