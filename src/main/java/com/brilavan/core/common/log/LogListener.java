/*
 * Receives each message that Logger dispatches: an Android log level, a tag, the text and an
 * optional throwable.
 */
package com.brilavan.core.common.log;

public interface LogListener {
    void log(int logLevel, String tag, String msg, Throwable t);
}
