// Stand-in for the vivo ad SDK (an ad service, not rebuilt): one native ad: a title, a description, one image and "details" as its button. Shown is
// reported when the registered container is attached to a window, clicked when the click view is.
package com.vivo.ad.nativead;

import android.view.View;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.view.NativeVideoView;
import com.vivo.mobilead.unified.base.view.VivoNativeAdContainer;
import com.vivo.mobilead.util.StandInAd;

import java.util.Collections;
import java.util.List;

public class NativeResponse {
    /** Where the ad's image is fetched from; a test may point it at its local server. */
    public static String imageUrl = "http://127.0.0.1/vivo-ad.png";
    /** 1 image, 4 video; a test may ask for a video ad. */
    public static int materialMode = 1;
    private final NativeAdListener listener;

    public NativeResponse(NativeAdListener listener) {
        this.listener = listener;
    }

    public String getAdMarkUrl() {
        return "";
    }

    public String getIconUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return "AD";
    }

    public String getDesc() {
        return "A placeholder ad";
    }

    /** 2: neither install nor open, so the button reads "details". */
    public int getAPPStatus() {
        return 2;
    }

    public int getMaterialMode() {
        return materialMode;
    }

    public List<String> getImgUrl() {
        return Collections.singletonList(imageUrl);
    }

    public void registerView(VivoNativeAdContainer container, FrameLayout.LayoutParams markParams, View clickView) {
        registerView(container, markParams, clickView, null);
    }

    public void registerView(VivoNativeAdContainer container, FrameLayout.LayoutParams markParams, View clickView, NativeVideoView videoView) {
        StandInAd.onAttached(container, new Runnable() {
            public void run() { listener.onAdShow(NativeResponse.this); }
        });
        if (container.isAttachedToWindow()) {
            listener.onAdShow(this);
        }
        View target = clickView != null ? clickView : container;
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(NativeResponse.this);
            }
        });
    }
}
