package com.brilavan.rs;

import android.app.Application;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

/**
 * Runs the start-up steps that must finish before the deferred init (statistics and tracking).
 * The SDK has no such step of its own, so init reports completion at once.
 */
public class RSManager extends SingletonBase {
    private static final String TAG = "RSManager";

    /**
     * Told when the start-up steps have finished.
     */
    public interface ResultListener {
        void onFinish();
    }

    /**
     * Only one listener is kept; a second setResultListener replaces the first.
     */
    private ResultListener resultListener;

    public static RSManager getInstance() {
        return (RSManager) SingletonBase.getInstance(RSManager.class);
    }

    public void applicationOnCreate(Application app) { }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * onFinish runs synchronously inside init, on the caller's thread. A listener set after init
     * is never told.
     */
    public void init() {
        LogUtil.d(TAG, "init");
        if (resultListener != null) {
            resultListener.onFinish();
        }
    }
}
