/*
 * Shows vivo unified banners keyed by AdParam id, keeping each SDK ad and its ready view in two
 * SparseArrays. requestBanner only reports the param loaded; the SDK request is made in
 * showBanner, which adds the view to the container once onAdReady fires. closeBanner takes the
 * view down and reports the close, while releaseBanner also destroys the SDK ad without reporting.
 */
package app.ad.vivo;

import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.core.common.toast.ScreenUtils;
import com.brilavan.core.common.utils.LogUtil;

public class BannerAgent {

    private SparseArray<UnifiedVivoBannerAd> bannerAds = new SparseArray<>();
    private SparseArray<View> bannerViews = new SparseArray<>();
    /**
     * One flag for all ids: set when any banner shows, cleared by any closeBanner, and required by
     * onAdClose before it closes.
     */
    private boolean bannerShown;

    /**
     * An id with nothing stored leaves both arrays unchanged. Unlike closeBanner, this reports no
     * doClose.
     */
    public void releaseBanner(AdParam adParam) {
        int id = adParam.getId();
        UnifiedVivoBannerAd banner = bannerAds.get(id);
        if (banner != null) banner.destroy();
        View view = bannerViews.get(id);
        if (view != null) {
            ScreenUtils.removeFromParent(view);
        }
        bannerAds.remove(id);
        bannerViews.remove(id);
    }

    /**
     * Each call releases any earlier ad under the same id, with its view, and creates a new one.
     * container is dereferenced before the listener runs, so a null container fails here rather
     * than at the later null check.
     */
    public void showBanner(final AdParam adParam, final AdInfo container) {
        releaseBanner(adParam);
        AdParams.Builder builder = new AdParams.Builder(adParam.getCode());
        // The SDK reloads the banner every 30 seconds while it stays up.
        builder.setRefreshIntervalSeconds(30);
        UnifiedVivoBannerAd bannerAd = new UnifiedVivoBannerAd(container.getActivity(), builder.build(), new UnifiedVivoBannerAdListener() {
            @Override
            public void onAdReady(View view) {
                LogUtil.d("ad-vv", "VivoAgent Banner load success");
                // The view is stored even without a container, so closeBanner can still find and
                // report it.
                bannerViews.put(adParam.getId(), view);
                if (container != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    view.setLayoutParams(layoutParams);
                    container.addView(view, "natBanner");
                }
            }

            @Override
            public void onAdShow() {
                LogUtil.d("ad-vv", "VivoAgent banner opened");
                bannerShown = true;
                if (adParam != null) {
                    adParam.tryShow();
                    adParam.onOpenSuccess();
                }
            }

            @Override
            public void onAdClose() {
                LogUtil.d("ad-vv", "VivoAgent Banner closed");
                // A close that arrives with no stored view, or before onAdShow, is ignored.
                if (bannerViews.get(adParam.getId()) != null && bannerShown)
                    closeBanner(adParam);
            }

            @Override
            public void onAdClick() {
                LogUtil.d("ad-vv", "VivoAgent Banner clicked");
                if (adParam != null)
                    adParam.onClicked();
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtil.d("ad-vv", "VivoAgent banner load fail::" + vivoAdError);
                if (adParam != null) {
                    adParam.reportOpenFail("-20", "", vivoAdError.getCode() +"", vivoAdError.getMsg());
                }
            }
        });


        bannerAds.put(adParam.getId(), bannerAd);
        bannerAd.loadAd();
    }

    /**
     * doClose is reported only when a view was stored. bannerShown is reset either way, and the
     * SDK ad itself stays in bannerAds until releaseBanner.
     */
    public void closeBanner(AdParam adParam) {
        if (bannerViews.get(adParam.getId()) != null) {
            View view = bannerViews.get(adParam.getId());
            bannerViews.remove(adParam.getId());
            ScreenUtils.removeFromParent(view);
            if (adParam != null) {
                adParam.doClose();
            }
        }
        bannerShown = false;
    }

    /**
     * No SDK call: the param is reported loaded at once and the real request waits for showBanner.
     */
    public void requestBanner(AdParam adParam) {
        adParam.onLoaded();
    }
}
