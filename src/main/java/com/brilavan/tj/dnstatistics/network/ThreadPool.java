/*
 * Runs background tasks on one shared ThreadPoolExecutor sized from the processor count, created
 * when getInstance first builds the singleton. Each new task goes first to a core thread and then
 * to a bounded queue. Only after that does the pool add extra threads, up to twice the core count.
 * Beyond that the rejection handler logs the task and drops it.
 */
package com.brilavan.tj.dnstatistics.network;

import com.brilavan.core.common.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Description: thread pool</p>
 */
public class ThreadPool {

    private static ExecutorService executor;
    private static ThreadPool instance;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount;
    private static final int maxPoolSize = corePoolSize * 2;

    /**
     * Queue capacity equals the processor count. With 4 processors, 4 core threads, 4 queued tasks
     * and 4 extra threads hold 12 tasks before rejection.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(cpuCount);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Thread names are numbered from 1 upward over the pool's life.
            return new Thread(r, "MangoTask #" + this.counter.getAndIncrement());
        }
    };

    private ThreadPool(){
        createExecutor();
    }

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    /**
     * Create a thread pool
     */
    private void createExecutor() {
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                60L,
                TimeUnit.SECONDS,
                taskQueue,
                threadFactory,
                new RejectHandler()
        ) {
            @Override
            public void execute(Runnable command) {
                super.execute(command);
            }
        };
    }

    /**
     * Run the task on the pool
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Logs tasks rejected when the pool and its queue are full
     */
    private static class RejectHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // The rejected task is discarded without running, and the caller gets no exception.
            LogUtil.d("tj-dnstatistics", " DNThreadPools is over the max task...");
        }
    }
}
