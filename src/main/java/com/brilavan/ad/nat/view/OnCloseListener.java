/*
 * Callback that AbstractNativeAdView.closeAd fires after removing the view and before ad tracking.
 */
package com.brilavan.ad.nat.view;

public interface OnCloseListener {
    void onClose();
}
