/*
 * Holds shared executors for background work, built once when the class loads; the request-log
 * pool is shared by all callers.
 */
package kd.imc.bdm.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池
 */
public class ThreadPoolsHelper {

    /**
     * 乐企请求日志异步保存线程池，空闲线程 5 秒后回收
     */
    public static final ExecutorService addLqptLogExecutorService = newPool("imc-lqpt-log", 4);

    private static ExecutorService newPool(String name, int size) {
        AtomicInteger index = new AtomicInteger();
        ThreadFactory factory = r -> new Thread(r, name + "-" + index.incrementAndGet());
        // Core and maximum sizes are equal and the queue is unbounded, so at most four threads run
        // and extra tasks wait instead of being rejected. With core timeout allowed, even those
        // four threads exit after five idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
