/*
 * Turns the vivo SDK's express-ad callbacks for one ad parameter into that parameter's load, show,
 * click and close events. On load it wraps the view in NativeAdData, relays video events to the
 * data's video listener, and installs close, container and group callbacks that lead back to the
 * agent. An id of -1 is handled on its own path throughout: its view goes to the agent's
 * splashView, and its events are recorded only through static tracking calls.
 */
package app.ad.vivo;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import app.sdk.core.CoreManager;

class ExpressAdListener implements UnifiedVivoNativeExpressAdListener {

    final AdParam adParam;
    final VivoNativeExpressAgent agent;

    ExpressAdListener(VivoNativeExpressAgent agent, AdParam adParam) {
        this.agent = agent;
        this.adParam = adParam;
    }
    //载入成功
    @Override
    public void onAdReady(final VivoNativeExpressView adView) {
        // A null view is reported as a load failure with code -5, and nothing is stored or wired.
        if (adView == null) {
            adParam.reportLoadFail("-5", "vivoNativeExpressView is null", "", "");
            return;
        }
        final NativeAdData nativeAdData = new NativeAdData(AdSdkCoordinator.getSharedInstance().getApplication(), adParam);
        nativeAdData.setType("model");
        nativeAdData.setNativeView(adView);
        // The video listener is looked up at each event rather than captured, so a listener set on
        // the data after load still gets events; with none set, events are only logged.
        adView.setMediaListener(new MediaListener() {
            @Override
            public void onVideoCompletion() {
                LogUtil.v("ad-vv", "VivoNativeMAgent native video complete");
                if (nativeAdData.getVideoAdListener() != null) {
                    nativeAdData.getVideoAdListener().onVideoAdComplete();
                }
            }

            @Override
            public void onVideoStart() {
                LogUtil.d("ad-vv", "VivoNativeMAgent native video start");
                if (nativeAdData.getVideoAdListener() != null) {
                    // A start is reported to the video listener as a load and then as a start of
                    // play, in that order.
                    nativeAdData.getVideoAdListener().onVideoLoad();
                    nativeAdData.getVideoAdListener().onVideoAdStartPlay();
                }


            }

            @Override
            public void onVideoPause() {
                LogUtil.d("ad-vv", "VivoNativeMAgent native video pause");
                if (nativeAdData.getVideoAdListener() != null) {
                    nativeAdData.getVideoAdListener().onVideoAdPaused();
                }
            }

            @Override
            public void onVideoError(VivoAdError error) {
                LogUtil.v("ad-vv", "VivoNativeMAgent native video error,errorCode=" + error.getCode() + ",errorMsg=" + error.getMsg());
                if (nativeAdData.getVideoAdListener() != null) {
                    nativeAdData.getVideoAdListener().onVideoAdError(error.getCode(), error.getMsg());
                }
            }

            @Override
            public void onVideoCached() {
                LogUtil.v("ad-vv", "VivoNativeMAgent native video onVideoCached");
            }

            @Override
            public void onVideoPlay() {
                LogUtil.d("ad-vv", "VivoNativeMAgent native video play");
                if (nativeAdData.getVideoAdListener() != null) {
                    nativeAdData.getVideoAdListener().onVideoAdContinuePlay();
                }
            }


        });

        // Closing finds the view through the map entry made below, so the view must be stored by
        // id for the close callback to destroy it.
        adParam.setCloseListener(new CloseCallback(this));

        nativeAdData.setContainerListener(new ContainerCallback(this, adView));
        nativeAdData.setGroupListener(new GroupCallback(this, adView));

        // Non-splash strategies store the view by id and hand over the data. Splash strategies
        // with a real id store the view and signal a plain load; with id -1 the view goes to
        // splashView and is shown at once with no AdInfo.
        if (!TextUtils.equals(adParam.getParam("strategyType"), "splash")) {
            LogUtil.v("ad-vv", "VivoNativeMAgent setNativeDataLoadSuccess id = " + adParam.getId());

            agent.nativeViews.put(adParam.getId(), adView);
            adParam.onNativeLoaded(nativeAdData);
        } else {
            LogUtil.v("ad-vv", "VivoNativeMAgent setStatusLoadSuccess id = " + adParam.getId());
            if (adParam.getId() != -1) {
                agent.nativeViews.put(adParam.getId(), adView);
                adParam.onLoaded();
            } else {
                agent.splashView = adView;
                AdParam.reportTrack("vivo", AdParam.AdStatus.LOADDATA, adParam.getCode());
                agent.showSplash(adParam, null);
            }
        }

    }

    //加载失败
    @Override
    public void onAdFailed(VivoAdError vivoAdError) {
        LogUtil.i("ad-vv", "VivoNativeMAgent native ad load onNoAD: " + "code=" + vivoAdError.getCode() + " -- msg=" + vivoAdError.getMsg());
        // A real id reports -20 together with the SDK's code and message; id -1 records only two
        // tracking events.
        if (adParam.getId() != -1) {
            adParam.reportLoadFail("-20", "", vivoAdError.getCode() + "", vivoAdError.getMsg());
        } else {
            AdParam.reportTrack("vivo", AdParam.AdStatus.LOADDATAFAIL, adParam.getCode());
            AdParam.reportTrack("vivo", AdParam.AdStatus.LOADFAIL, adParam.getCode());
        }

    }

    //点击
    @Override
    public void onAdClick(VivoNativeExpressView v) {
        LogUtil.i("ad-vv", "VivoNativeMAgent native ad onClick");
        // Only plaque ads have their close control resized in setupAdView, so only plaque ads are
        // restored here.
        if (TextUtils.equals(adParam.getParam("strategyType"), "plaque")) {
            VivoNativeExpressView vadExpressView = agent.nativeViews.get(adParam.getId());
            RelativeLayout closeBottom = agent.findCloseContainer(vadExpressView);
            if (closeBottom != null) {
                //还原关闭按钮大小
                ViewGroup.LayoutParams layoutParams = closeBottom.getLayoutParams();
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams parent = (LinearLayout.LayoutParams) layoutParams;
                    // Width and height both become 20dp in pixels for the current density, e.g.
                    // 60px at density 3.
                    parent.width = parent.height = DensityUtil.dip2px(CoreManager.getInstance2().getApplication(), 20);
                    parent.gravity = Gravity.CENTER_VERTICAL;
                    parent.rightMargin = 0;
                    LogUtil.i("ad-vv", "VivoNativeMAgent 插屏样式关闭按钮还原成20dp");
                }
            }
        }

        if (adParam.getId() != -1) {
            adParam.onClicked();
        } else {
            AdParam.reportTrack("vivo", AdParam.AdStatus.CLICKED, adParam.getCode());
        }
    }

    @Override
    public void onAdShow(VivoNativeExpressView v) {
        LogUtil.i("ad-vv", "VivoNativeMAgent native onAdShow");
        if (adParam.getId() != -1) {
            adParam.tryShow();
        } else {
            AdParam.reportTrack("vivo", AdParam.AdStatus.SELFSHOW, adParam.getCode());
        }
        // Open success is reported on show for every open type except plaque and splash. Plaque
        // reports it on close, and splash reports it through the agent's closeAd.
        if (!TextUtils.equals(adParam.getOpenType(), "plaque") && !TextUtils.equals(adParam.getOpenType(), "splash")) {
            adParam.onOpenSuccess();
        }
    }

    //关闭按钮的监听回调
    @Override
    public void onAdClose(VivoNativeExpressView vivoNativeExpressView) {
        LogUtil.i("ad-vv", "VivoNativeMAgent native onAdClose");
        // A non-splash close drops the cached ad for its position. A splash close goes through
        // closeAd, which cancels the countdown and removes the splash container.
        if (!TextUtils.equals(adParam.getParam("strategyType"), "splash")) {
            AdSdkCoordinator.getSharedInstance().clearAdCacheForPosition(adParam.getPositionName());
        } else {
            agent.closeAd(adParam);
        }

        if (TextUtils.equals(adParam.getOpenType(), "plaque")) {
            adParam.onOpenSuccess();
        }
        // doClose runs last, after any open-success report.
        adParam.doClose();
    }
}
