/*
 * Called by Task.run just before and just after doWork.
 */
package com.brilavan.core.common.thread;

public interface TaskListener {
    void onTaskStart(Task t);
    void onTaskEnd(Task t);
}
