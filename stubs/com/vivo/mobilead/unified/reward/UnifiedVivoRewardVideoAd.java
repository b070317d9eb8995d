// Stand-in for the vivo ad SDK (an ad service, not rebuilt): reward video; it plays for StandInAd.VIDEO_MILLIS and rewards only when played to its end.
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.util.StandInAd;

public class UnifiedVivoRewardVideoAd {
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;
    private View view;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (mediaListener != null) mediaListener.onVideoCompletion();
            listener.onRewardVerify();
        }
    };

    public UnifiedVivoRewardVideoAd(Context context, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub always reports ready and never calls onAdFailed, while the SDK fetches an ad and
     * its load can fail.
     */
    public void loadAd() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReady();
            }
        });
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void showAd(Activity activity) {
        view = StandInAd.create(activity, new Runnable() {
            public void run() {
                listener.onAdShow();
                if (mediaListener != null) mediaListener.onVideoStart();
                StandInAd.postDelayed(end, StandInAd.VIDEO_MILLIS);
            }
        }, new Runnable() {
            public void run() { listener.onAdClick(); }
        }, new Runnable() {
            public void run() {
                StandInAd.cancel(end);
                StandInAd.remove(view);
                listener.onAdClose();
            }
        });
        StandInAd.showOver(activity, view, 0, 0, 0);
    }
}
