// Stand-in for the vivo ad SDK (an ad service, not rebuilt): SDK entry; init always succeeds.
package com.vivo.mobilead.manager;

import android.app.Application;

import com.vivo.mobilead.model.VAdConfig;

public class VivoAdManager {
    private static final VivoAdManager instance = new VivoAdManager();

    public static VivoAdManager getInstance() {
        return instance;
    }

    public void init(Application app, VAdConfig config, VInitCallback callback) {
        if (callback != null) {
            callback.suceess();
        }
    }

    public void repairNavigationBar(boolean repair) {
    }
}
