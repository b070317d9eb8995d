package app.ad.vivo;

import com.brilavan.ad.common.AdParam;

/**
 * On close, drops this ad's entries from the agent's maps. Errors are swallowed so closing never
 * throws.
 */
class ReleaseCallback implements AdParam.CloseListener {
    final AdLoadListener outer;

    ReleaseCallback(AdLoadListener adLoadListener) {
        this.outer = adLoadListener;
    }

    @Override
    public void onClose() {
        try {
            this.outer.agent.views.remove(this.outer.adParam.getId());
            this.outer.agent.nativeAds.remove(this.outer.adParam.getId());
        } catch (Throwable th) {
        }
    }
}
