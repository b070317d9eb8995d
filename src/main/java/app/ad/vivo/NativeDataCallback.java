/*
 * Links one loaded NativeAdData to its AdLoadListener so the ad can be bound later. When asked to
 * bind, it defers the work until the holder's view is about to draw, through a PreDrawListener
 * that calls the agent's bindNativeView.
 */
package app.ad.vivo;

import android.view.View;
import android.widget.FrameLayout;

import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.NativeBinding;

import java.util.List;

class NativeDataCallback implements NativeData.BindCallback {
    final NativeAdData nativeAdData;
    final AdLoadListener listener;

    NativeDataCallback(AdLoadListener adLoadListener, NativeAdData nativeAdData) {
        this.listener = adLoadListener;
        this.nativeAdData = nativeAdData;
    }

    @Override
    public void bindViews(final NativeBinding nativeViewHolder, final List<View> clickViews, final FrameLayout.LayoutParams layoutParams) {
        final View view = nativeViewHolder.getView();
        view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this, view, clickViews, layoutParams));
    }
}
