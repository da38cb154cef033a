/*
 * Runs submitted tasks one at a time on a single shared background thread, created lazily through
 * getPool; after shutdown, the next execute starts a new thread, so the pool can be reused.
 */
package com.syrovan.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class HMPool {
    private static HMPool mPool = null;
    private static ExecutorService mExecutor = null;

    private HMPool() {
        // 单线程执行，任务按提交顺序依次执行
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public static synchronized HMPool getPool() {
        if (mPool == null) {
            mPool = new HMPool();
        }

        return mPool;
    }

    /**
     * A null runnable is ignored, but it still causes a new executor to be created if the old one
     * was shut down.
     */
    public synchronized void execute(Runnable runnable) {
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        if (runnable != null) {
            mExecutor.execute(runnable);
        }
    }

    public synchronized void shutdown() {
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }
}
