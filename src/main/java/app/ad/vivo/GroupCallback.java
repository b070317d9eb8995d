/*
 * Forwards the express view captured at load time, the given ViewGroup and the listener's ad
 * parameter to the agent's setupAdView when native data supplies its group; click views and layout
 * params are not used.
 */
package app.ad.vivo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.nat.NativeData;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.List;

class GroupCallback implements NativeData.GroupListener {

    final VivoNativeExpressView view;
    final ExpressAdListener listener;

    GroupCallback(ExpressAdListener listener, VivoNativeExpressView view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onGroup(ViewGroup adContainer, List<View> clickViews, FrameLayout.LayoutParams params) {
        listener.agent.setupAdView(view, adContainer, listener.adParam);
    }
}
