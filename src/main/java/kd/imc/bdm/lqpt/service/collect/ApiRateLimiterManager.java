/*
 * Limits calls per apiType across nodes with a fixed one-second window, where each second gets its
 * own counter in CacheHelper, keyed by apiType and epoch second. register stores limits in a
 * static map. acquire takes the limit from that map or else from the rim_lqInterface_config
 * setting, then loops over a non-atomic read check and an atomic increment, sleeping 100 ms
 * whenever the window is full. buildKey runs afresh on each attempt, so a wait that crosses a
 * second boundary lands on a new, empty counter.
 */
package kd.imc.bdm.lqpt.service.collect;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;

/**
 * 分布式API流控管理器
 * <p>
 * 基于 CacheHelper，使用秒级时间窗口 + 原子递增实现固定窗口计数限流。
 * <p>
 * 限流维度：apiType（如 FPZTXXCX）
 * 限流精度：秒级时间窗口 = 每秒最大请求数
 */
public class ApiRateLimiterManager {

    private static final Log LOGGER = LogFactory.getLog(ApiRateLimiterManager.class);

    /** 缓存 Key 前缀，避免与业务缓存冲突 */
    private static final String RATE_LIMIT_KEY_PREFIX = "imc:ratelimit:";

    /** 限流时间窗口：1秒 */
    private static final int WINDOW_SECONDS = 1;

    /** 未拿到令牌时的等待间隔（毫秒） */
    private static final long RETRY_WAIT_MS = 100;

    /** 各 apiType 的最大令牌数配置 */
    private static final ConcurrentHashMap<String, Integer> LIMIT_CONFIG = new ConcurrentHashMap<>();

    /**
     * Only static members are used, so no instances are created.
     */
    private ApiRateLimiterManager() {
    }

    /**
     * 注册指定 apiType 的限流配置
     *
     * @param apiType          接口类型
     * @param maxPermitsPerSecond 每秒最大请求数
     */
    public static void register(String apiType, int maxPermitsPerSecond) {
        // A second call for the same apiType replaces the earlier limit.
        LIMIT_CONFIG.put(apiType, maxPermitsPerSecond);
        LOGGER.info("注册分布式限流: apiType={}, maxPermitsPerSecond={}", apiType, maxPermitsPerSecond);
    }

    /**
     * 阻塞获取令牌，超过限流阈值时等待重试，超过最大重试次数抛出异常
     * <p>
     * Key 格式：imc:ratelimit:{apiType}:{epoch_second}
     * <p>
     * 操作流程：
     * 1. GET 检查当前窗口计数，超过限制则等待
     * 2. 原子递增，返回值即为当前窗口计数
     * 3. 递增后仍超限则等待重试
     *
     * @param apiType 接口类型，用于定位对应的限流规则
     */
    public static void acquire(String apiType) {
        Integer maxPermits = LIMIT_CONFIG.get(apiType);
        if (maxPermits == null) {
            // 尝试从配置表加载
            String configVal = ImcConfigUtil.getValue("rim_lqInterface_config",apiType);
            // No map entry and no configured value means the apiType is not limited, and acquire
            // returns at once; a limit loaded from config is not stored in the map, so it is
            // looked up again on every call.
            if (StringUtils.isEmpty(configVal)) {
                return;
            }
            try {
                maxPermits = Integer.parseInt(configVal);
            } catch (NumberFormatException e) {
                LOGGER.warn("限流配置值非法: apiType={}, value={}", apiType, configVal);
                // A non-numeric config value also turns limiting off rather than failing the call.
                return;
            }
        }

        int MAX_RETRY = 10 ;
        String maxRetry = ImcConfigUtil.getValue("rim_config","max_retry");
        if (StringUtils.isNotEmpty(maxRetry)) {
            MAX_RETRY = Integer.parseInt(maxRetry);
        }

        // Retries run from 0 to MAX_RETRY inclusive: with the default 10 that is 11 attempts of up
        // to 100 ms each, so a caller can wait about 1.1 s before RATE_LIMIT_EXCEEDED.
        for (int retry = 0; retry <= MAX_RETRY; retry++) {
            String currentWindow = buildKey(apiType);

            // 第一步：GET 检查当前窗口计数（非原子检查 + 原子递增 = 两阶段流控）
            String currentVal = CacheHelper.get(currentWindow);
            // A missing key means nothing has been counted in this second yet, so the count starts
            // at 0.
            long current = currentVal == null ? 0L : Long.parseLong(currentVal);

            // 已达到限制，等待后重试
            if (current >= maxPermits) {
                LOGGER.info("限流等待: apiType={}, currentCount={}, maxPermits={}, retry={}/{}",
                        apiType, current, maxPermits, retry + 1, MAX_RETRY);
                try {
                    Thread.sleep(RETRY_WAIT_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new KDBizException(LqptErrorCode.RATE_LIMIT_INTERRUPTED);
                }
                continue;
            }

            // 第二步：原子递增 (本次加一)
            long count = CacheHelper.inc(currentWindow,WINDOW_SECONDS * 2);

            // 检查原子递增后是否超过限制（两阶段校验）
            if (count <= maxPermits) {
                // Only the value returned by inc decides admission, since other nodes can
                // increment between the GET and the inc: with limit 20, two callers that both read
                // 19 get 20 and 21, and only the first passes. A rejected increment stays in the
                // counter.
                if (retry > 0) {
                    LOGGER.info("限流重试成功: apiType={}, retryCount={}", apiType, retry);
                }
                LOGGER.info("进入限流窗口:key={} apiType={}, windowsCount={},time={}", currentWindow, apiType, count,System.currentTimeMillis());
                return;
            }

            // 原子递增后发现已超限，等待后重试
            LOGGER.info("限流等待: apiType={}, currentCount={}, maxPermits={}, retry={}/{}",
                    apiType, count, maxPermits, retry + 1, MAX_RETRY);
            try {
                Thread.sleep(RETRY_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(LqptErrorCode.RATE_LIMIT_INTERRUPTED);
            }
        }

        // 超过最大重试次数，抛出异常
        LOGGER.error("限流超过最大重试次数: apiType={}, maxRetry={}", apiType, MAX_RETRY);
        throw new KDBizException(LqptErrorCode.RATE_LIMIT_EXCEEDED);
    }

    /**
     * 构建缓存 Key
     * <p>
     * 格式：imc:ratelimit:{apiType}:{epoch_second}
     * <p>
     * 使用秒级时间戳作为 key 的一部分，确保每个窗口的 key 不同。
     *
     * @param apiType 接口类型
     * @return 缓存 Key
     */
    private static String buildKey(String apiType) {
        // 使用秒级时间戳作为窗口标识（1秒 = 1个限流窗口）
        long epochSecond = System.currentTimeMillis() / 1000;
        // For example, a call at 12345 ms gives the key imc:ratelimit:FPZTXXCX:12.
        return RATE_LIMIT_KEY_PREFIX + apiType + ":" + epochSecond;
    }
}
