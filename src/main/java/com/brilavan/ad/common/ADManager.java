package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

import org.json.JSONObject;

/**
 * The game-facing side of the ads: SdkEntry's lifecycle goes on to AdSdkCoordinator, and each ad's
 * results go back to the native core.
 */
public class ADManager extends SingletonBase {
    private static final String TAG = "ad-manager";
    private Activity activity;

    public static ADManager getInstance() {
        return (ADManager) getInstance(ADManager.class);
    }

    private static String toJson(AdParam param) {
        // An AdParam without params sends "{}", so the native side always gets a JSON object.
        return param.getParams() == null ? "{}" : new JSONObject(param.getParams()).toString();
    }

    public Activity getActivity() {
        return activity;
    }

    public void applicationAttachBaseContext(Application application, Context base) {
        AdSdkCoordinator.getSharedInstance().applicationAttachBaseContext(application, base);
    }

    public void applicationOnCreate(Application application) {
        AdSdkCoordinator.getSharedInstance().applicationOnCreate(application);
    }

    /**
     * Only logs; all setup runs through the application and activity callbacks.
     */
    public void init() {
        LogUtil.d(TAG, "ADManager init");
    }

    public void activityOnCreate(Activity activity) {
        // The activity most recently created or resumed becomes the current one.
        this.activity = activity;
        AdSdkCoordinator.getSharedInstance().activityOnCreate(activity);
    }

    public void activityOnResume(Activity activity) {
        this.activity = activity;
        AdSdkCoordinator.getSharedInstance().activityOnResume(activity);
    }

    public void activityOnPause(Activity activity) {
        // Pause keeps the reference, so getActivity can return a paused activity.
        AdSdkCoordinator.getSharedInstance().activityOnPause(activity);
    }

    public void activityOnDestory(Activity activity) {
        AdSdkCoordinator.getSharedInstance().activityOnDestroy(activity);
        // Cleared only when the destroyed activity is the current one; destroying an older
        // activity after a newer one resumed leaves the newer in place.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public void changeStatus(AdParam param) {
        ADManagerNative.onAdEvent("status", toJson(param));
    }

    public void onNativeLoaded(AdParam param) {
        ADManagerNative.onAdEvent("nativeLoaded", toJson(param));
    }

    public void onLoadFail(AdParam param, AdCallback callback) {
        // A failure sends the callback's error record, not the param's JSON.
        ADManagerNative.onAdEvent("loadFail", callback.getMessage());
    }

    public void onShow(AdParam param) {
        ADManagerNative.onAdEvent("show", toJson(param));
    }

    public void onClicked(AdParam param) {
        ADManagerNative.onAdEvent("click", toJson(param));
    }

    public void openSuccess(AdParam param) {
        // 0 is success with the param's JSON; -1 in openFail carries the error JSON instead.
        ADManagerNative.openResult(toJson(param), 0);
    }

    public void openFail(AdParam param, AdCallback callback) {
        ADManagerNative.openResult(callback.getMessage(), -1);
    }

    public void onRemoveFloatView(String type) {
        ADManagerNative.onAdEvent("removeFloatView", type);
    }

    public void removeRender(AdRender render) {
        // The render's positionId is sent as the event payload.
        ADManagerNative.onAdEvent("removeRender", render.positionId);
    }
}
