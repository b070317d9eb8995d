// Stand-in for the vivo ad SDK (an ad service, not rebuilt): init result callback.
package com.vivo.mobilead.manager;

import com.vivo.mobilead.unified.base.VivoAdError;

public abstract class VInitCallback {
    public abstract void suceess();

    public abstract void failed(VivoAdError error);
}
