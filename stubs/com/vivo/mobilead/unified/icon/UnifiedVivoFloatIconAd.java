// Stand-in for the vivo ad SDK (an ad service, not rebuilt): float icon, shown at x, y over the activity.
package com.vivo.mobilead.unified.icon;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.util.StandInAd;

public class UnifiedVivoFloatIconAd {
    private static final int SIZE = 120;
    private final UnifiedVivoFloatIconAdListener listener;
    private View view;

    public UnifiedVivoFloatIconAd(Activity activity, AdParams params, UnifiedVivoFloatIconAdListener listener) {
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

    public void showAd(Activity activity, int x, int y) {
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
        StandInAd.showOver(activity, view, x, y, SIZE);
    }

    public void destroy() {
        StandInAd.remove(view);
    }
}
