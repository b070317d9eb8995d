// Stand-in for the vivo ad SDK (an ad service, not rebuilt): interstitial, shown full screen over the activity.
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.util.StandInAd;

public class UnifiedVivoInterstitialAd {
    private final Activity activity;
    private final UnifiedVivoInterstitialAdListener listener;
    private View view;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReady();
            }
        });
    }

    public void showAd() {
        showVideoAd(activity);
    }

    public void showVideoAd(Activity activity) {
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
        StandInAd.showOver(activity, view, 0, 0, 0);
    }
}
