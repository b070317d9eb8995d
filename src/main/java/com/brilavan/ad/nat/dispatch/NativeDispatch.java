/*
 * Routes native ads to on-screen views and tracks the views that are open. `dispatchNativeAd`,
 * `openEmbeddedAd` and `showNatSplash` pick or build a view from the ad's type, open type and
 * sub-style, then pass it to `showNativeView`. `showNativeView` registers the view by ad id and
 * shows it. Two `SparseArray`s share the bookkeeping, both keyed by ad id: one holds ad data and
 * one holds live views. Each view's close listener removes its entries from both. The splash view,
 * whose id is -1, is never stored in the maps; it is kept in its own field instead.
 */
package com.brilavan.ad.nat.dispatch;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import app.sdk.core.CoreManager;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.nat.view.NativeAdView;
import com.brilavan.ad.nat.view.OnCloseListener;
import com.brilavan.ad.nat.view2.MixNativeBannerView;
import com.brilavan.ad.nat.view2.NativeEmbeddedAdView;
import com.brilavan.ad.nat.view2.NativeGifBannerView;
import com.brilavan.ad.nat.view2.NativeIconView;
import com.brilavan.ad.nat.view2.NativeMsgView;
import com.brilavan.ad.nat.view2.NativePlaqueView;
import com.brilavan.ad.nat.view2.NativeSplashView;
import com.brilavan.ad.nat.view2.NativeYuansView;
import com.brilavan.ad.nat.view2.NewYearBannerView;
import com.brilavan.ad.nat.view2.PlaqueAdView;
import com.brilavan.core.common.utils.LogUtil;

public class NativeDispatch {
    /**
     * Ad data keyed by ad id, filled only through `putNativeData`; the put, get and remove methods
     * skip negative ids, so this never holds an entry under -1.
     */
    private SparseArray<NativeData> nativeDataMap = new SparseArray<>();
    /**
     * Views currently on screen, keyed by ad id; each entry is removed by the close listener that
     * `showNativeView` installs.
     */
    private SparseArray<NativeAdView> baseViewMap = new SparseArray<>();
    public String TAG = "msg-style";
    /**
     * The one native splash on screen, if any; it lives here because its id of -1 is kept out of
     * `baseViewMap`.
     */
    private NativeSplashView splashView;

    /**
     * Picks a view class from the open type, refined by the numeric sub-style, and returns null
     * for any open type it does not handle.
     */
    private NativeAdView createNativeView(Context context, final AdParam adParam, NativeAdData nativeAdData) {
        ImageNativeAdView baseNativeView;
        String openType = adParam.getOpenType();
        int subStyle = adParam.getSubStyle();
        switch (openType) {
            case "icon":
                baseNativeView = new NativeIconView(context, nativeAdData);
                break;
            case "msg":
                baseNativeView = new NativeMsgView(context, nativeAdData);
                break;
            case "banner":
            case "natBanner":
                // Banner sub-styles: 5 gives the holiday banner, 6, 7 and 8 give the GIF banner,
                // and anything else (for example 4 or 9) gives the mixed banner.
                if (subStyle == 5) {
                    baseNativeView = new NewYearBannerView(context, nativeAdData);
                } else if (subStyle > 5
                        && subStyle < 9) {
                    baseNativeView = new NativeGifBannerView(context, nativeAdData);
                } else {
                    baseNativeView = new MixNativeBannerView(context, nativeAdData);
                }
                break;
            case "plaque":
            case "natPlaque":
                // Sub-styles 16 to 18 use `PlaqueAdView`; that view inflates layout 17 only for 17
                // and falls back to layout 16 for 18.
                if (subStyle == 16
                        || subStyle == 17
                        || subStyle == 18) {
                    baseNativeView = new PlaqueAdView(context, nativeAdData);
                } else {
                    baseNativeView = new NativePlaqueView(context, nativeAdData);
                }
                break;
            // A null result makes `dispatchNativeAd` report an open failure and drop the ad data.
            default:
                baseNativeView = null;
                break;
        }
        return baseNativeView;
    }

    /**
     * Installs the close listener, registers the view, and shows the ad with the given `AdInfo`,
     * or with a fresh one built from `adParam` when none is passed.
     */
    private void showNativeView(final AdParam adParam, AdInfo ad, NativeAdView baseNativeView) {
        baseNativeView.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose() {
                // Any id other than -1 is cleaned out of both maps; an id of -1 marks the splash,
                // so only the splash field is cleared.
                if (adParam.getId() != -1) {
                    removeBaseNativeView(adParam.getId());
                    removeNativeData(adParam.getId());
                } else {
                    splashView = null;
                }
            }
        });
        // Registration happens before `showAd`, so the id can already be looked up by the time the
        // view is displayed.
        putBaseNativeView(adParam.getId(), baseNativeView);
        if (ad != null) {
            baseNativeView.showAd(ad);
        } else {
            baseNativeView.showAd(AdSdkCoordinator.getSharedInstance().createAdInfo(adParam));
        }
    }

    /**
     * Copies the new parameters into the stored `AdParam` with the same id and closes that id's
     * view if one is open; it returns false in every case.
     */
    public boolean closeEmbeddedAd(AdParam adParam) {
        AdParam oldParam = AdSdkCoordinator.getSharedInstance().findAdParamById(adParam.getId());
        if (oldParam != null) {
            oldParam.updateFrom(adParam);
            NativeAdView nativeView = baseViewMap.get(adParam.getId());
            if (nativeView != null) {
                nativeView.closeAd();
            }
        }
        return false;
    }

    /**
     * Scans the stored ad data for the first entry whose position name matches and that has an
     * open view, closes it, and stops there, so one ad is closed per call.
     */
    public void closeNativeAD(String positionName) {
        try {
            for (int i = 0; i < nativeDataMap.size(); i++) {
                NativeData nativeData = nativeDataMap.valueAt(i);
                AdParam adParam = nativeData.getAdParam();
                LogUtil.v("ad-manager", "PositionName: " + adParam.getPositionName());
                // Entries with data but no registered view are skipped, so a position whose view
                // has already closed leaves nothing to close.
                if (TextUtils.equals(adParam.getPositionName(), positionName) && baseViewMap.get(adParam.getId()) != null) {
                    LogUtil.i("ad-manager", "SDKManager closeNativeAD adParam.id=" + adParam.getId());
                    closeNativeAdById(adParam.getId());
                    // The loop ends right after the close, so it does not go on over a map that
                    // the close listener may have just changed.
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ad-manager", "SDKManager closeNativeAD error", e);
        }
    }

    public void closeNativeAdById(int id) {
        NativeAdView baseNativeView = getBaseNativeViewById(id);
        if (baseNativeView != null) {
            baseNativeView.closeAd();
        }
    }

    /**
     * Builds the view for `adParam`'s type, then shows it and returns true; on an unknown type or
     * a null view it reports an open failure, removes the stored data and returns false.
     */
    public boolean dispatchNativeAd(final AdParam adParam, AdInfo ad) {
        NativeAdView baseNativeView;
        String type = adParam.getType();
        NativeData nativeData = AdSdkCoordinator.getSharedInstance().getNativeDataFor(adParam);
        Application context = CoreManager.getInstance2().getApplication();
        NativeAdData nativeAdData = (NativeAdData) nativeData;
        String agent = adParam.getAgent();
        // nativeAdData is cast before this check. A null cast is harmless, but a non-NativeAdData
        // value would already have thrown.
        if (nativeData == null) {
            LogUtil.d(TAG, "NativeDispatch dispatchNativeAd NativeData is null");
            return false;
        }
        switch (type) {
            case "yuans":
                baseNativeView = new NativeYuansView(context, nativeAdData);
                // The incoming sub-style is read before it is overwritten: a sub-style of "3"
                // becomes closeViewSize "3", and the sub-style becomes "-1".
                adParam.putParam("closeViewSize", adParam.getParam("subStyle"));
                adParam.putParam("subStyle", "-1");
                break;
            case "natSplash":
                baseNativeView = new NativeSplashView(context, nativeAdData);
                break;
            case "msg":
            case "natBanner":
            case "natPlaque":
                // msg goes by its open type; native banners and plaques take the banner or plaque
                // view of theirs.
                baseNativeView = createNativeView(context, adParam, nativeAdData);
                break;
            // Any other type fails with an open-failure report; removing the data ensures a failed
            // open leaves no entry behind.
            default:
                adParam.reportOpenFail("-19", "not find this platform : " + agent);
                LogUtil.d(TAG, "NativeDispatch openAD  not find this platform : " + agent);
                removeNativeData(adParam.getId());
                return false;
        }

        // Reached when `createNativeView` finds no view for the open type.
        if (baseNativeView == null) {
            adParam.reportOpenFail("-19", "baseNativeView is null");
            LogUtil.d(TAG, "NativeDispatch baseNativeView is null");
            removeNativeData(adParam.getId());
            return false;
        }
        showNativeView(adParam, ad, baseNativeView);
        return true;
    }

    /**
     * Status 1 passes a click to the registered view; status -1 and any other value do nothing.
     */
    public void eventCallBack(int id, int status, Object obj) {
        // adView is null when no view is registered for the id (the splash's -1, a closed view).
        NativeAdView adView = baseViewMap.get(id);
        switch (status) {
            case 1:
                if (adView != null) adView.onClick();
                break;
            case -1:
                break;
        }
    }

    /**
     * Negative ids always return null, matching the rule that the put methods never store them.
     */
    public NativeAdView getBaseNativeViewById(int id) {
        return id >= 0 ? baseViewMap.get(id) : null;
    }

    public Object getNativeDataById(int id) {
        return id >= 0 ? nativeDataMap.get(id) : null;
    }

    /**
     * Shows the data as an embedded view; any throwable, including a failed cast to
     * `NativeAdData`, is printed and turns into a false return.
     */
    public boolean openEmbeddedAd(NativeData nativeData, AdInfo ad) {
        try {
            NativeAdView baseNativeView;
            Application context = CoreManager.getInstance2().getApplication();
            AdParam adParam = nativeData.getAdParam();
            baseNativeView = new NativeEmbeddedAdView(context, (NativeAdData) nativeData);
            showNativeView(adParam, ad, baseNativeView);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void putBaseNativeView(int id, NativeAdView baseNativeView) {
        if (id >= 0) {
            baseViewMap.put(id, baseNativeView);
        }
    }

    /**
     * Casts to `NativeData`, so any other object throws a `ClassCastException` for ids of 0 and
     * up.
     */
    public void putNativeData(int id, Object o) {
        if (id >= 0) {
            nativeDataMap.put(id, (NativeData) o);
        }
    }

    public void removeBaseNativeView(int id) {
        if (id >= 0) {
            baseViewMap.remove(id);
        }
    }

    public void removeNativeData(int id) {
        if (id >= 0) {
            nativeDataMap.remove(id);
        }
    }

    /**
     * Closes any splash already showing before building the new one, so at most one splash is
     * tracked. Its `AdInfo` is always built fresh from the data's `AdParam`.
     */
    public void showNatSplash(NativeData nativeData) {
        if (splashView != null) {
            splashView.closeAd();
        }
        AdParam adParam = nativeData.getAdParam();
        splashView = new NativeSplashView(CoreManager.getInstance2().getApplication(), (NativeAdData) nativeData);
        showNativeView(adParam, AdSdkCoordinator.getSharedInstance().createAdInfo(adParam), splashView);
    }
}
