package com.brilavan.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

/**
 * Push manager. The SDK ships no push channel, so it only follows the lifecycle SdkEntry forwards.
 */
public class PHManager extends SingletonBase {
    private static final String TAG = "PHManager";

    public static PHManager getInstance() {
        return (PHManager) SingletonBase.getInstance(PHManager.class);
    }

    /**
     * Empty, like every hook here except init, so SdkEntry's calls have no effect.
     */
    public void applicationAttachBaseContext(Application app, Context base) { }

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

    /**
     * Forwarded activity results are ignored.
     */
    public void activityOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
}
