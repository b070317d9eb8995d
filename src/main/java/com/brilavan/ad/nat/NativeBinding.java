package com.brilavan.ad.nat;

import android.view.View;

/**
 * The root view of a shown native ad, as registered with the ad network.
 */
public class NativeBinding {
    /**
     * Final, so a binding always names the root it was made with.
     */
    private final View view;

    public NativeBinding(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
