/*
 * Base class for background work. run wraps the subclass's doWork with start and end callbacks
 * whenever a listener is set.
 */
package com.brilavan.core.common.thread;

/**
 * 任务基类
 */
public abstract class Task implements Runnable{
    private int priority = 0;
    private TaskListener listener;

    /**
     * Only a stored number. TaskExecutor picks a pool from its own priority argument, not from
     * this value.
     */
    void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public abstract void doWork();

    @Override
    public void run() {
        if(listener != null){
            listener.onTaskStart(this);
        }
        // If doWork throws, onTaskEnd is not reached.
        doWork();
        if(listener != null){
            listener.onTaskEnd(this);
        }
    }
}
