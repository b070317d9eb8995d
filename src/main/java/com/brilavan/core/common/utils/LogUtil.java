package com.brilavan.core.common.utils;

import android.util.Log;

import com.brilavan.core.common.log.Logger;

/**
 * Static logging shortcuts. Every call goes through Logger, so its switch turns them all on or
 * off at once.
 */
public class LogUtil {
    /**
     * d, debug and log are the same DEBUG call.
     */
    public static void d(String tag, String msg) {
        Logger.getInstance().log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        Logger.getInstance().log(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        Logger.getInstance().log(Log.DEBUG, tag, msg, null);
    }

    /**
     * i and info are the same INFO call.
     */
    public static void i(String tag, String msg) {
        Logger.getInstance().log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        Logger.getInstance().log(Log.INFO, tag, msg, null);
    }

    /**
     * v and verbose are the same VERBOSE call.
     */
    public static void v(String tag, String msg) {
        Logger.getInstance().log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        Logger.getInstance().log(Log.VERBOSE, tag, msg, null);
    }

    /**
     * Warnings have only this long name.
     */
    public static void warn(String tag, String msg) {
        Logger.getInstance().log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Logger.getInstance().log(Log.ERROR, tag, msg, null);
    }

    /**
     * The overloads with an exception pass it on to Logger; the others pass null. e and error are
     * the same ERROR call.
     */
    public static void e(String tag, String msg, Exception e) {
        Logger.getInstance().log(Log.ERROR, tag, msg, e);
    }

    public static void error(String tag, String msg) {
        Logger.getInstance().log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Exception e) {
        Logger.getInstance().log(Log.ERROR, tag, msg, e);
    }
}
