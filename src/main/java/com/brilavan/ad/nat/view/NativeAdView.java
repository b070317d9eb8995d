/*
 * Contract for a view that shows a native ad in an AdInfo container, closes it and reports closing
 * to a listener.
 */
package com.brilavan.ad.nat.view;

import com.brilavan.ad.common.AdInfo;

/**
 * 可设置广告的view
 */
public interface NativeAdView {
    /**
     * 显示广告
     */
    void showAd(AdInfo adInfo);

    /**
     * 关闭广告
     */
    void closeAd();

    /**
     * 设置关闭回调
     */
    void setOnCloseListener(OnCloseListener listener);

    void onClick();
}
