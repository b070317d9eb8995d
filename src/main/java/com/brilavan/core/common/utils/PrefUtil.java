package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilavan.core.kinetic.common.param.Utils;

/**
 * Key-value store split into files: the first argument of every call names the
 * SharedPreferences file. Uses the context given to init, else the application context held by
 * Utils; with neither, reads answer the default and writes are dropped.
 */
public class PrefUtil {
    /**
     * Holds only the application context, so a stored static reference never keeps an Activity
     * alive.
     */
    private static Context context;

    /**
     * A null ctx is ignored, so any context from an earlier init stays in force.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    private static SharedPreferences sp(String file) {
        // The context from init wins; without it, Utils' context is used, so either may be set
        // first.
        Context ctx = context != null ? context : Utils.getContext();
        if (ctx == null) {
            return null;
        }
        // Each file name is a separate private file, and the same key in two files holds two
        // values.
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(String file, String key, String defValue) {
        SharedPreferences sp = sp(file);
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putString(String file, String key, String value) {
        SharedPreferences sp = sp(file);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        if (sp != null) sp.edit().putString(key, value).apply();
    }

    public static int getInt(String file, String key, int defValue) {
        SharedPreferences sp = sp(file);
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public static void putInt(String file, String key, int value) {
        SharedPreferences sp = sp(file);
        if (sp != null) sp.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        SharedPreferences sp = sp(file);
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        SharedPreferences sp = sp(file);
        if (sp != null) sp.edit().putBoolean(key, value).apply();
    }
}
