/*
 * Forwards the express view captured at load time, the container's view cast to ViewGroup, and the
 * listener's ad parameter to the agent's setupAdView when native data supplies its container;
 * click views and layout params are not used.
 */
package app.ad.vivo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.nat.NativeBinding;
import com.brilavan.ad.nat.NativeData;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.List;

class ContainerCallback implements NativeData.ContainerListener {

    final VivoNativeExpressView view;
    final ExpressAdListener listener;

    ContainerCallback(ExpressAdListener listener, VivoNativeExpressView view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onContainer(NativeBinding adContainer, List<View> clickViews, FrameLayout.LayoutParams params) {
        listener.agent.setupAdView(view, (ViewGroup) adContainer.getView(), listener.adParam);
    }
}
