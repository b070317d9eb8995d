// Stand-in for the vivo ad SDK (an ad service, not rebuilt): banner; the view is handed over ready, and reports show, click and close.
package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.util.StandInAd;

public class UnifiedVivoBannerAd {
    private final Activity activity;
    private final UnifiedVivoBannerAdListener listener;
    private View view;

    public UnifiedVivoBannerAd(Activity activity, AdParams params, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                view = StandInAd.create(activity, new Runnable() {
                    public void run() { listener.onAdShow(); }
                }, new Runnable() {
                    public void run() { listener.onAdClick(); }
                }, new Runnable() {
                    public void run() {
                        StandInAd.remove(view);
                        listener.onAdClose();
                    }
                });
                listener.onAdReady(view);
            }
        });
    }

    public void destroy() {
        StandInAd.remove(view);
    }
}
