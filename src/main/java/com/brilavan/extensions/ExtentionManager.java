package com.brilavan.extensions;

import android.app.Activity;
import android.app.Application;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

/**
 * Extensions manager. The SDK ships no extension, so it only follows the lifecycle SdkEntry
 * forwards.
 */
public class ExtentionManager extends SingletonBase {
    private static final String TAG = "ExtentionManager";

    public static ExtentionManager getInstance() {
        return (ExtentionManager) SingletonBase.getInstance(ExtentionManager.class);
    }

    /**
     * This and the activity hooks are empty, so SdkEntry's calls to them have no effect.
     */
    public void applicationAttachBaseContext(Application app) { }

    public void applicationOnCreate(Application app) { }

    /**
     * Only logs.
     */
    public void init() {
        LogUtil.d(TAG, "init");
    }

    public void activityOnCreate(Activity activity) { }

    public void activityOnResume(Activity activity) { }

    public void activityOnPause(Activity activity) { }
}
