package app.ad.vivo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.nat.NativeData;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.List;

/**
 * Sets up the ad view when it is placed into a given group; same setup as the container callback.
 */
class GroupCallback implements NativeData.GroupListener {

    final VivoNativeExpressView view;
    final NativeAdListener2 listener;

    GroupCallback(NativeAdListener2 pListener, VivoNativeExpressView pView) {
        listener = pListener;
        view = pView;
    }

    @Override
    public void onGroup(ViewGroup adContainer, List<View> clickViews, FrameLayout.LayoutParams params) {
        listener.agent.setupAdView(view, adContainer, listener.adParam);
    }
}
