package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * One ad network, named by the adaptername of an asset in wbADFiles and made by AdSdkCoordinator
 * through its public no-argument constructor. An adapter is kept only when init returns true.
 */
public abstract class BaseAdapter {
    /**
     * Identifies the network; a name from the adaptername of an asset in wbADFiles selects this
     * adapter.
     */
    public abstract String getName();

    public abstract boolean init(Activity activity);

    /**
     * Does nothing by default; only adapters that must hook the application's base context
     * override it.
     */
    public void applicationAttachBaseContext(Application application, Context base) {
    }

    public void applicationOnCreate(Application application) {
    }

    public abstract void loadAdSource(AdConfig adConfig);

    public abstract void loadAD(AdParam param);

    public abstract void openAD(AdParam param, AdInfo adInfo);

    public abstract void closeAD(AdParam param);

    /**
     * Does nothing by default, unlike the abstract ad calls.
     */
    public void checkAD(AdParam param) {
    }

    public abstract void clearTimeOutAd(AdParam param);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();
}
