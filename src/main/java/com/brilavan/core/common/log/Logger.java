/*
 * Process-wide logger singleton. Each call goes first to an optional custom listener and then to
 * the logcat listener.
 */
package com.brilavan.core.common.log;

import java.util.concurrent.locks.ReentrantLock;

public class Logger {
    private static volatile Logger instance;
    private static ReentrantLock lock = new ReentrantLock();

    private Logger(){}
    /**
     * Double-checked locking. The volatile field lets later callers skip the lock. The second null
     * check stops two threads that both saw null from creating two instances.
     */
    public static Logger getInstance(){
        if(instance == null){
            lock.lock();
            if (instance == null){
                instance = new Logger();
            }
            lock.unlock();
        }
        return instance;
    }


    private LogcatLogListener defaultListener = new LogcatLogListener();
    private LogListener listener;


    /**
     * Toggles only the logcat listener. A custom listener still receives every message.
     */
    public void setEnabled(boolean enabled){
        if(defaultListener != null){
            defaultListener.setEnabled(enabled);
        }
    }


    public void log(int logLevel, String tag, String message, Throwable e){
        if(listener != null){
            listener.log(logLevel, tag, message, e);
        }
        if(defaultListener != null){
            defaultListener.log(logLevel, tag, message, e);
        }
    }
}
