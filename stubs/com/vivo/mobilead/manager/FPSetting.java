// Stand-in for the vivo ad SDK (an ad service, not rebuilt): fingerprint setting, nothing to do.
package com.vivo.mobilead.manager;

import android.app.Application;

public class FPSetting {
    private static final FPSetting instance = new FPSetting();

    public static FPSetting getInstance() {
        return instance;
    }

    public void init(Application app, String name, boolean enabled) {
    }
}
