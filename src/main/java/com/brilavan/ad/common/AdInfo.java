package com.brilavan.ad.common;

import android.app.Activity;
import android.view.View;

/**
 * Where an opened ad goes: the activity it shows over and the container that takes its view.
 */
public interface AdInfo {
    /**
     * Adds the ad's view to the container named by adType ("banner", "splash", "msg", ...).
     */
    void addView(View view, String adType);

    /**
     * The activity hosting the containers that addView fills.
     */
    Activity getActivity();
}
