/*
 * Keeps one Vivo interstitial ad per AdParam id and drives it through load, show and close. load
 * builds the ad from the param's code and the current activity, stores it under the param id, then
 * starts loading, and the SDK listener forwards ready, show, click, close and failure events to
 * the param. show looks the ad up by the same id, so it only finds one after load has run and
 * before a failure or close has removed it. Close and load failure both drop the map entry, so a
 * later show for that id reports an open failure instead.
 */
package app.ad.vivo;

import android.util.SparseArray;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;

import app.sdk.core.CoreManager;

public class VivoInterstitialAgent {
    /**
     * Ads keyed by AdParam id; a second load with the same id replaces the earlier entry, since
     * SparseArray.put overwrites.
     */
    private SparseArray<UnifiedVivoInterstitialAd> ads = new SparseArray<>();

    /**
     * Drops the stored ad for this param; a null param is ignored.
     */
    public void remove(AdParam param) {
        if (param != null) {
            ads.remove(param.getId());
        }
    }

    public void show(final AdParam param, AdInfo info) {
        LogUtil.i("ad-vv", "VivoPlaqueAgentopenIntersitial .paramId=" + param.getId());
        UnifiedVivoInterstitialAd iAd = ads.get(param.getId());
        if (iAd != null) {
            // With an AdInfo the video-style show is used on that info's activity; without one the
            // plain showAd is used.
            if (info != null) {
                iAd.showVideoAd(info.getActivity());
            } else {
                iAd.showAd();
            }
        } else {
            // No stored ad means load never ran for this id, or the ad already failed or closed;
            // this is reported to the param as an open failure with code -18.
            if (param != null) {
                param.reportOpenFail("-18", "UnifiedVivoInterstitialAd is null", "", "");
            }
        }
    }

    /**
     * Called from the listener's close event: the open is recorded as successful only here, before
     * the param is closed and its ad forgotten.
     */
    public void close(final AdParam param) {
        if (param != null) {
            param.onOpenSuccess();
            param.doClose();
            ads.remove(param.getId());
        }
    }

    public void load(final AdParam param) {
        final String adCode = param.getCode();
        AdParams.Builder builder = new AdParams.Builder(adCode);
        UnifiedVivoInterstitialAd iAd = new UnifiedVivoInterstitialAd(CoreManager.getInstance2().getActivity(), builder.build(), new UnifiedVivoInterstitialAdListener() {

            @Override
            public void onAdReady() {
                LogUtil.d("ad-vv","VivoPlaqueAgent plaque load success hasCache");
                if (param != null) {
                    // Readiness reaches the param as both data-loaded and loaded in one step.
                    param.onDataLoaded();
                    param.onLoaded();
                }
            }

            @Override
            public void onAdShow() {
                LogUtil.d("ad-vv","VivoPlaqueAgent Plaque show");
                if (param != null) {
                    // The SDK's show event only becomes tryShow; success is recorded later, in
                    // close.
                    param.tryShow();
                }
            }

            @Override
            public void onAdClick() {
                LogUtil.d("ad-vv","VivoPlaqueAgent plaque clicked");
                if (param != null) {
                    param.onClicked();
                }
            }

            @Override
            public void onAdClose() {
                LogUtil.d("ad-vv","VivoPlaqueAgent plaque closed");
                if (param != null) {
                    close(param);
                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtil.d("ad-vv","VivoPlaqueAgent plaque load fail" + vivoAdError.toString());
                if (param != null) {
                    // Load failure is reported with code -20 plus the SDK's own code and message,
                    // and the entry is removed so show cannot find a failed ad.
                    param.reportLoadFail("-20", "", "" + vivoAdError.getCode(), vivoAdError.getMsg());
                    ads.remove(param.getId());
                }

            }
        });
        // Stored before loadAd, so the removal in the failure callback has an entry to drop
        // whenever it fires.
        ads.put(param.getId(), iAd);
        iAd.loadAd();
    }
}
