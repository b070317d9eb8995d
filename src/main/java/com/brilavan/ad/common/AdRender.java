/*
 * Binds at most one AdParam to a display position and relays ad events to an AdRenderListener.
 * Attaching stamps the ad with the position's open type, looked up in native code, and with its
 * name, then locks it. clear unlocks the ad, unregisters the render from ADManager and drops both
 * the ad and the listener. bindAd runs once per render and tells a set listener whether an ad
 * ended up attached, while bindIfEmpty can attach later without that report.
 */
package com.brilavan.ad.common;

import com.brilavan.ad.common.AdParam.AdStatus;
import com.brilavan.core.kinetic.jni.ADNative;

public class AdRender {
    private AdParam ad = null;
    private AdRenderListener listener = null;
    private int index = -1;
    private boolean bound = false;
    /**
     * Position key used for the native open-type lookup and stored as the ad's positionName.
     */
    String positionId = "";

    private AdRender() {
    }

    /**
     * Unlocks the ad before dropping it, so native code sees lock 0.
     */
    public void clear() {
        ADManager.getInstance().removeRender(this);
        if (ad != null) {
            ad.setLockStatus(0);
        }
        ad = null;
        listener = null;
    }

    public AdParam getAd() {
        return ad;
    }

    public void setListener(AdRenderListener listener) {
        this.listener = listener;
    }


    public String getPositionType() {
        return ADNative.nativegetPositionType(positionId);
    }

    public int getIndex() {
        return index;
    }

    public void refresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }


    /**
     * The listener hears onClose before release clears it.
     */
    public void onCloseRequest() {
        if (listener != null) {
            listener.onClose();
        }
        release();
    }

    public void release() {
        clear();
    }

    public void bindAd(AdParam ad) {
        // bound makes this one-shot; a second call does nothing, even if no ad was attached.
        if (!bound) {
            bound = true;
            if (ad != null && this.ad == null) {
                attach(ad);
                if (listener != null) {
                    listener.onLoaded();
                }
            }
            if (listener != null) {
                listener.onRendered(this.ad != null);
            }
        }
    }

    public void onStatusChange(AdStatus status) {
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    public void bindIfEmpty(AdParam ad) {
        if (this.ad == null && ad != null) {
            attach(ad);
            if (listener != null) {
                listener.onLoaded();
            }
        }
    }

    public void reportStatus(AdStatus status) {
        if (listener != null) {
            listener.onStatusUpdate(status);
        }
    }

    public void notifyTimeout() {
        if (listener != null) {
            listener.onTimeout();
        }
    }

    public void notifyShown() {
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * Keeps the first ad, and later calls are ignored until clear resets it.
     */
    public void attach(AdParam ad) {
        if (this.ad == null) {
            this.ad = ad;
            this.ad.setOpenType(getPositionType());
            this.ad.setPositionName(positionId);
            this.ad.setLockStatus(1);
        }
    }

    public interface AdRenderListener {
        void onStatus(AdStatus status);

        void onTimeout();

        void onStatusUpdate(AdStatus status);

        void onRendered(boolean render);

        void onRefresh();

        void onClose();

        void onLoaded();

        void onShow();
    }
}
