/*
 * Loads and shows vivo floating icon ads, one SDK ad per AdParam id. loadIcon builds the ad on
 * CoreManager's current activity and stores it; showIcon later shows it at the param's x and y on
 * the container's activity. closeIcon, also reached from the SDK close callback, destroys the ad
 * and loads the waiting request. The flags are shared by all ids, and iconShowing decides whether
 * an SDK failure is reported as a load failure or an open failure.
 */
package app.ad.vivo;

import android.util.SparseArray;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.icon.UnifiedVivoFloatIconAd;
import com.vivo.mobilead.unified.icon.UnifiedVivoFloatIconAdListener;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.core.common.utils.LogUtil;

import app.sdk.core.CoreManager;

/**
 * One icon at a time: after a successful load, canLoadIcon stays false until that icon is closed,
 * released or fails while shown, and a loadIcon meanwhile waits in pendingIcon, which closeIcon
 * then loads.
 */
public class IconAgent {
    /**
     * An entry is added when the request is made and removed on failure, close, release or
     * destroyAll.
     */
    private SparseArray<UnifiedVivoFloatIconAd> iconAds = new SparseArray<>();
    private boolean iconShowing;
    private AdParam pendingIcon;
    private boolean canLoadIcon = true;

    /**
     * Unlocks loading but leaves pendingIcon where it is.
     */
    public void destroyAll() {
        for(int i = 0; i < iconAds.size(); i++) {
            final UnifiedVivoFloatIconAd iconAd = iconAds.valueAt(i);
            if(iconAd != null) {
                iconAd.destroy();
            }
        }
        iconAds.clear();
        canLoadIcon = true;
        iconShowing = false;
    }

    /**
     * Unlike closeIcon, this reports no close and starts no waiting load; an unknown id changes
     * nothing.
     */
    public void releaseIcon(AdParam adParam) {
        UnifiedVivoFloatIconAd iconAd = iconAds.get(adParam.getId());
        if(iconAd != null) {
            iconAd.destroy();
            iconAds.remove(adParam.getId());
            canLoadIcon = true;
            iconShowing = false;
        }
    }

    public void showIcon(AdParam adParam, AdInfo container) {
        // Checked in the order container, activity, stored ad; the first one missing is reported
        // as an open failure with its reason, and nothing is shown.
        UnifiedVivoFloatIconAd iconAd = iconAds.get(adParam.getId());
        if(container == null) {
            adParam.reportOpenFail("-10", "container == null", "", "");
            return;
        }
        if(container.getActivity() == null) {
            adParam.reportOpenFail("-10", "container.getActivity() == null", "", "");
            return;
        }
        if(iconAd == null) {
            adParam.reportOpenFail("-10", "iconAd == null", "", "");
            return;
        }
        String widthStr = adParam.getParam("width");
        // An empty param keeps WRAP_CONTENT; otherwise the text is parsed, so width "120" gives
        // 120, and a non-numeric value throws NumberFormatException.
        int width = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (widthStr.length() > 0) {
            width = Integer.parseInt(widthStr);
        }
        String heightStr = adParam.getParam("height");
        int height = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (heightStr.length() > 0) {
            height = Integer.parseInt(heightStr);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        String marginLeft = adParam.getParam("x");
        // With no x or y given, the SDK receives WRAP_CONTENT, which is -2, as the coordinate.
        int left = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (marginLeft.length() > 0) {
            left = Integer.parseInt(marginLeft);
        }
        String marginTop = adParam.getParam("y");
        int top = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (marginTop.length() > 0) {
            top = Integer.parseInt(marginTop);
        }
        // The layout params are built but never applied; only left and top reach the SDK call.
        layoutParams.setMargins(left, top, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        LogUtil.d("ad-vv", "VivoIconAgent iconad open " + adParam.getType() + " ,x=" + left + ",y=" + top + ",width=" + width + ",height=" + height);
        // Set before showAd so that a failure during display goes through the open-failure branch
        // of onAdFailed.
        iconShowing = true;
        iconAd.showAd(container.getActivity(), left, top);
    }

    public void closeIcon(AdParam adParam) {
        UnifiedVivoFloatIconAd iconAd = iconAds.get(adParam.getId());
        // An unknown id is reported as an open failure rather than ignored.
        if(iconAd == null) {
            adParam.reportOpenFail("-10", "iconAd == null", "", "");
        } else {
            adParam.doClose();
            iconAd.destroy();
            iconAds.remove(adParam.getId());
            canLoadIcon = true;
            iconShowing = false;
            if(pendingIcon != null) {
                AdParam tempParam = pendingIcon;
                pendingIcon = null;
                loadIcon(tempParam);
            }
        }
    }

    public void loadIcon(final AdParam adParam) {
        if(!canLoadIcon) {
            // While an icon holds the lock, a newer request replaces the waiting one.
            pendingIcon = adParam;
            return;
        }
        AdParams params = new AdParams.Builder(adParam.getCode()).build();
        UnifiedVivoFloatIconAd iconAd = new UnifiedVivoFloatIconAd(CoreManager.getInstance2().getActivity(), params, new UnifiedVivoFloatIconAdListener(){
            @Override
            public void onAdReady() { //设置广告准备成功回调
                LogUtil.d("ad-vv","VivoIconAgent Video load success.paramId="+adParam.getId());
                // The lock is taken on ready, not at request, so two loads made before either is
                // ready both go ahead.
                canLoadIcon = false;
                adParam.onDataLoaded();
                adParam.onLoaded();
            }
            @Override
            public void onAdFailed(VivoAdError vivoAdError) { //设置广告失败回调
                LogUtil.d("ad-vv","VivoIconAgent iconad onAdFailed code =" + vivoAdError.getCode() +" msg = " + vivoAdError.getMsg());
                // If the icon was showing, loading is unlocked and the failure counts as an open
                // failure plus a close. Otherwise it is a load failure and canLoadIcon keeps its
                // value.
                iconAds.remove(adParam.getId());
                if(iconShowing) {
                    iconShowing = false;
                    canLoadIcon = true;
                    adParam.reportOpenFail(vivoAdError.getCode()+"", vivoAdError.getMsg());
                    adParam.doClose();
                } else {
                    adParam.reportLoadFail(vivoAdError.getCode() + "", vivoAdError.getMsg());
                }
            }
            @Override
            public void onAdShow() { //设置广告展示回调
                LogUtil.d("ad-vv","VivoIconAgent iconad onAdShow");
                adParam.tryShow();
                adParam.onOpenSuccess();
            }
            @Override
            public void onAdClick() { //设置广告点击回调
                LogUtil.d("ad-vv","VivoIconAgent iconad onAdClick");
                adParam.onClicked();
            }
            @Override
            public void onAdClose() { //设置广告关闭回调
                LogUtil.d("ad-vv","VivoIconAgent iconad onAdClose");
                // closeIcon does the rest: destroy, doClose, unlock and any waiting load.
                iconShowing = false;
                closeIcon(adParam);
            }
        });

        // Stored before loadAd so showIcon and closeIcon can find it by id.
        iconAds.put(adParam.getId(),iconAd);
        iconAd.loadAd();
    }

}
