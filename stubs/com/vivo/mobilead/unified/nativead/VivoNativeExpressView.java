// Stand-in for the vivo ad SDK (an ad service, not rebuilt): the template view; it reports show, click and close through its ad's listener.
package com.vivo.mobilead.unified.nativead;

import android.content.Context;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.util.StandInAd;

public class VivoNativeExpressView extends FrameLayout {
    private boolean destroyed;
    private MediaListener mediaListener;

    VivoNativeExpressView(Context context, final UnifiedVivoNativeExpressAdListener listener) {
        super(context);
        StandInAd.fill(this, new Runnable() {
            public void run() { if (!destroyed) listener.onAdShow(VivoNativeExpressView.this); }
        }, new Runnable() {
            public void run() { if (!destroyed) listener.onAdClick(VivoNativeExpressView.this); }
        }, new Runnable() {
            public void run() { if (!destroyed) listener.onAdClose(VivoNativeExpressView.this); }
        });
    }

    public void setMediaListener(MediaListener listener) {
        this.mediaListener = listener;
    }

    public void destroy() {
        destroyed = true;
        StandInAd.remove(this);
    }

    /** A template ad's video pauses and plays again with its host. */
    public void pause() {
        if (mediaListener != null) mediaListener.onVideoPause();
    }

    public void resume() {
        if (mediaListener != null) mediaListener.onVideoPlay();
    }
}
