/*
 * On ad close, removes this request's id from the agent's views and nativeAds maps, silently
 * ignoring any error thrown while doing so.
 */
package app.ad.vivo;

import com.brilavan.ad.common.AdParam;

class ReleaseCallback implements AdParam.CloseListener {
    final AdLoadListener listener;

    ReleaseCallback(AdLoadListener adLoadListener) {
        this.listener = adLoadListener;
    }

    @Override
    public void onClose() {
        try {
            this.listener.agent.views.remove(this.listener.adParam.getId());
            this.listener.agent.nativeAds.remove(this.listener.adParam.getId());
        } catch (Throwable th) {
        }
    }
}
