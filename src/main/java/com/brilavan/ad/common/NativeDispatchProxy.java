/*
 * Forwards native ad operations to one NativeDispatch held by a lazily created single instance:
 * closing by id or position name, storing, fetching and removing native data by id, dispatching,
 * opening and closing embedded ads, event callbacks and the native splash. Each method first
 * checks that the dispatcher exists and wraps the call in a catch of Throwable, so a dispatcher
 * failure never reaches the caller. Void methods then do nothing, and the others return null or
 * false.
 */
package com.brilavan.ad.common;

import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.dispatch.NativeDispatch;

public class NativeDispatchProxy {
    private static String TAG = "NativeDispachProxy";
    /**
     * Stays null if the NativeDispatch constructor throws, which turns every method of this class
     * into a no-op.
     */
    private NativeDispatch nativeDispatch = null;
    private static NativeDispatchProxy instance = null;

    private NativeDispatchProxy() {
        try {
            // Only Exception is caught here, so an Error thrown while building the dispatcher
            // propagates out of the first getInstance call and leaves instance null for the next
            // call to retry.
            nativeDispatch = new NativeDispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the proxy on first use and returns that same object afterwards.
     */
    public static NativeDispatchProxy getInstance() {
        if (instance == null) {
            instance = new NativeDispatchProxy();
        }
        return instance;
    }

    public void closeNativeAdById(int id) {
        if (nativeDispatch != null) {
            try {
                nativeDispatch.closeNativeAdById(id);
            } catch (Throwable e) {
            }
        }
    }

    public void closeNativeAd(String positionName) {
        if (nativeDispatch != null) {
            try {
                nativeDispatch.closeNativeAD(positionName);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns null both when there is no dispatcher and when the lookup throws, so a null result
     * cannot tell a missing entry from a failure.
     */
    public Object getNativeDataById(int id) {
        if (nativeDispatch != null) {
            try {
                return nativeDispatch.getNativeDataById(id);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public void removeNativeData(int id) {
        com.brilavan.core.common.utils.LogUtil.debug(TAG, "NativeDispachProxy removeNativeData");
        if (nativeDispatch != null) {
            try {
                nativeDispatch.removeNativeData(id);
            } catch (Throwable e) {
            }
        }
    }

    public void putNativeData(int id, Object obj) {
        if (nativeDispatch != null) {
            try {
                nativeDispatch.putNativeData(id, obj);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * False covers three cases: no dispatcher, the dispatcher throwing, or the dispatcher itself
     * returning false.
     */
    public boolean dispatchNativeAd(AdParam params, AdInfo info) {
        if (nativeDispatch != null) {
            try {
                return nativeDispatch.dispatchNativeAd(params, info);
            } catch (Throwable e) {
            }
        }
        return false;
    }

    public boolean openEmbeddedAd(NativeData natData, AdInfo info) {
        if (nativeDispatch != null) {
            try {
                return nativeDispatch.openEmbeddedAd(natData, info);
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    public boolean closeEmbeddedAd(AdParam param) {
        if (nativeDispatch != null) {
            try {
                return nativeDispatch.closeEmbeddedAd(param);
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    public void notifyEventCallBack(int callbackId) {
        if (nativeDispatch != null) {
            try {
                // Only the callback id varies; the second and third arguments are always 1 and
                // null.
                nativeDispatch.eventCallBack(callbackId, 1, null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Called from SplashAdManager's native-splash load listener once native data has loaded.
     */
    public void showNatSplash(NativeData natData) {
        if (nativeDispatch != null) {
            try{
                nativeDispatch.showNatSplash(natData);
            }catch (Throwable e){}

        }
    }


}
