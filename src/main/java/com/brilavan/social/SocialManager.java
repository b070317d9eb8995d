package com.brilavan.social;

import android.app.Activity;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

/**
 * Social (share/login) manager. The SDK ships no social channel, so it only follows the lifecycle
 * SdkEntry forwards.
 */
public class SocialManager extends SingletonBase {
    private static final String TAG = "SocialManager";

    public static SocialManager getInstance() {
        return (SocialManager) SingletonBase.getInstance(SocialManager.class);
    }

    /**
     * Only logs. The activity hooks below are empty, so SdkEntry's calls change nothing.
     */
    public void init() {
        LogUtil.d(TAG, "init");
    }

    public void activityOnCreate(Activity activity) { }

    public void activityOnResume(Activity activity) { }

    public void activityOnPause(Activity activity) { }
}
