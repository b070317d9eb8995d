// Stand-in for the vivo ad SDK (an ad service, not rebuilt): splash; the close mark skips it, and it times over after StandInAd.SPLASH_MILLIS on screen.
package com.vivo.mobilead.unified.splash;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.util.StandInAd;

public class UnifiedVivoSplashAd {
    private final Activity activity;
    private final UnifiedVivoSplashAdListener listener;
    private View view;
    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    public UnifiedVivoSplashAd(Activity activity, UnifiedVivoSplashAdListener listener, AdParams params) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * This stub always hands back a placeholder view and never calls onAdFailed, while the SDK's
     * load can fail.
     */
    public void loadAd() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                view = StandInAd.create(activity, new Runnable() {
                    public void run() {
                        listener.onAdShow();
                        StandInAd.postDelayed(timeOver, StandInAd.SPLASH_MILLIS);
                    }
                }, new Runnable() {
                    public void run() { listener.onAdClick(); }
                }, new Runnable() {
                    public void run() {
                        StandInAd.cancel(timeOver);
                        listener.onAdSkip();
                    }
                });
                listener.onAdReady(view);
            }
        });
    }
}
