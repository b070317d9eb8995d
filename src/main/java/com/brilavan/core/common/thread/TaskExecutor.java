/*
 * Process-wide executor that sends each task to one of three pools by a numeric priority. Priority
 * 1 goes to a single thread that runs tasks one after another, 2 to a cached pool that grows as
 * needed, and 3 to a fixed pool of two threads. post and postDelayed wrap plain Runnables in Tasks
 * that sleep first and then run on the cached pool.
 */
package com.brilavan.core.common.thread;

import com.brilavan.core.common.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务 执行器
 */
public class TaskExecutor {
    private ExecutorService fixedPool = null;
    private ExecutorService cachedPool = null;
    private ExecutorService singlePool = null;

    /**
     * Holder idiom: the instance and its three pools are created when getInstance first touches
     * Holder, and class loading makes that thread-safe.
     */
    private static final class Holder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }
    protected TaskExecutor(){
        fixedPool = Executors.newFixedThreadPool(2);
        cachedPool = Executors.newCachedThreadPool();
        singlePool = Executors.newSingleThreadExecutor();
    }
    public static TaskExecutor getInstance(){
        return Holder.INSTANCE;
    }


    public void execute(Task task){
        execute(task, 2);
    }

    /**
     * Any priority other than 1, 2 or 3 returns without running the task, so the task is dropped.
     */
    public void execute(Task task, int priority){
        ExecutorService pool = null;
        switch (priority){
            case 1:
                pool = singlePool;
                break;
            case 2:
                pool = cachedPool;
                break;
            case 3:
                pool = fixedPool;
                break;
            default:
                return;
        }
        pool.execute(task);
    }

    public void post(Runnable r){
        postDelayed(r, 0);
    }

    /**
     * The delay is spent sleeping on a cached-pool thread rather than the caller's, so each
     * pending post holds a thread for the whole delay. If the sleep is interrupted, r runs early.
     * A null r is ignored.
     */
    public void postDelayed(final Runnable r, long millis){
        if(r == null){
            return;
        }
        final long delayMillis = millis;
        Task task = new Task() {
            @Override
            public void doWork() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                LogUtil.d("t", "thread-" + getPriority());
                r.run();
            }
        };
        // Stores the current time in whole seconds as the task's priority, which appears only in
        // the debug line above. execute(task) still uses pool 2.
        task.setPriority(new Long(System.currentTimeMillis() / 1000).intValue());
        execute(task);
    }
}
