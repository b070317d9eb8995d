/*
 * Writes log messages to Android logcat, adding the prefix DNSDK- to every tag.
 */
package com.brilavan.core.common.log;

import android.util.Log;

public class LogcatLogListener implements LogListener{
    private boolean enabled = true;
    private String tagPrefix = "DNSDK-";


    @Override
    public void log(int logLevel, String tag, String message, Throwable e) {
        // Because enabled starts as true, every message passes until setEnabled(false) is called.
        // After that, only levels that Log.isLoggable allows for the bare prefix tag get through.
        if(enabled || Log.isLoggable(tagPrefix, logLevel)){
            tag = tagPrefix + tag;
            switch (logLevel){
                case Log.DEBUG:
                    Log.d(tag, message, e);
                    break;
                case Log.ERROR:
                    Log.e(tag, message, e);
                    break;
                case Log.INFO:
                    Log.i(tag, message, e);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, message, e);
                    break;
                case Log.WARN:
                    Log.w(tag, message, e);
                    break;
                // An unrecognized level is written at info level, and its throwable is dropped.
                default:
                    Log.i(tag, message);
                    break;
            }
        }
    }

    public void setEnabled(boolean enabled){ this.enabled = enabled;}
}
