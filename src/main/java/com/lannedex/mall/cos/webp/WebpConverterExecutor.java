package com.lannedex.mall.cos.webp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WebP转码线程池: shared by all conversions; after shutdown the next task gets a new pool.
 */
public class WebpConverterExecutor {

    private static ExecutorService executorService;

    private WebpConverterExecutor() {
    }

    public static synchronized void submitTask(Runnable task) {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        executorService.execute(task);
    }

    /**
     * Tasks already queued still run; new ones go to a new pool.
     */
    public static synchronized void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
