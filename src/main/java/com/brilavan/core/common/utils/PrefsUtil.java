package com.brilavan.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilavan.core.kinetic.common.param.Utils;

/**
 * The SDK's one key-value store: a single SharedPreferences file in the application's context.
 * Before Utils has a context, reads answer the default and writes are dropped.
 */
public class PrefsUtil {
    /**
     * All values live in this one file; under another name the stored values would no longer be
     * read.
     */
    private static final String FILE_NAME = "brilavan_sdk_prefs";

    /**
     * Looked up on every call. Values written before Utils has a context are dropped, not queued.
     */
    private static SharedPreferences sp() {
        Context context = Utils.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences sp = sp();
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = sp();
        // apply: visible to the next read at once, written to disk later.
        if (sp != null) sp.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences sp = sp();
        return sp == null ? defValue : sp.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        SharedPreferences sp = sp();
        if (sp != null) sp.edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        SharedPreferences sp = sp();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) sp.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = sp();
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sp = sp();
        if (sp != null) sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Always the same instance.
     */
    public static Prefs getPrefs() {
        return Prefs.INSTANCE;
    }

    /**
     * Instance view of the same store, for callers that hold on to a prefs object.
     */
    public static final class Prefs {
        /**
         * Created with the class and shared by every caller; it holds no state of its own.
         */
        private static final Prefs INSTANCE = new Prefs();

        private Prefs() {}

        /**
         * Goes through the static methods, so it reads and writes the same file as they do.
         */
        public String getString(String key, String defValue) {
            return PrefsUtil.getString(key, defValue);
        }

        public void putString(String key, String value) {
            PrefsUtil.putString(key, value);
        }
    }
}
