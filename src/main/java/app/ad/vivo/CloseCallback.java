/*
 * Releases the express view stored for the listener's ad id when the parameter closes: destroys it
 * if present, drops it from the agent's map and clears the agent's current view.
 */
package app.ad.vivo;

import com.brilavan.ad.common.AdParam;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

class CloseCallback implements AdParam.CloseListener {

    final ExpressAdListener listener;

    CloseCallback(ExpressAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClose() {
        VivoNativeExpressView view = listener.agent.nativeViews.get(listener.adParam.getId());
        if (null != view) {
            view.destroy();
        }
        listener.agent.nativeViews.remove(listener.adParam.getId());
        listener.agent.currentView = null;
    }
}
