package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread through one Handler on the main Looper.
 */
public class Scheduler {
    /**
     * Bound to the main Looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: the Scheduler and its Handler are built on the first getInstance, made
     * thread-safe by class initialisation.
     */
    private static final class Holder {
        private static final Scheduler INSTANCE = new Scheduler();
    }

    private Scheduler() {}

    public static Scheduler getInstance() {
        return Holder.INSTANCE;
    }

    public void post(Runnable r) {
        if (r != null) {
            handler.post(r);
        }
    }

    /**
     * The delay counts from this call. A null runnable is ignored.
     */
    public static void postDelayed(Runnable r, long delayMillis) {
        if (r != null) {
            getInstance().handler.postDelayed(r, delayMillis);
        }
    }

    /**
     * Runs at once when already on the main thread, otherwise posts.
     */
    public static void runOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }
        // Here r runs synchronously, so the caller's next line already sees its effects.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getInstance().handler.post(r);
        }
    }
}
