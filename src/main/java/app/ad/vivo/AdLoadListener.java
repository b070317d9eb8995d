/*
 * Handles the vivo SDK's native load callbacks for one request. An empty result or an SDK no-ad
 * error is reported to the AdParam as a load failure. Otherwise the first response is copied into
 * a NativeAdData, and its material mode decides the material type, the images and whether a video
 * view is attached. Before the mode check, a ReleaseCallback is attached so that closing the ad
 * drops its map entries, and a NativeDataCallback is attached so that later view binding reaches
 * VivoNativeAgent.bindNativeView. Clicks are forwarded to the AdParam; shows are only logged.
 */
package app.ad.vivo;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.sdk.core.CoreManager;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.ad.model.AdError;
import com.vivo.ad.nativead.NativeAdListener;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.base.view.NativeVideoView;

import java.util.List;

/**
 * Receives vivo native load results for a single AdParam and turns the first response into
 * NativeAdData. On success, onNativeLoaded is called before the data is stored in
 * agent.nativeAds.
 */
class AdLoadListener implements NativeAdListener {
    /**
     * Owning agent. Its nativeAds map receives the loaded data, and ReleaseCallback and
     * PreDrawListener reach the agent through this field.
     */
    final VivoNativeAgent agent;
    /**
     * Request this listener serves. Failures, load success and clicks are reported to it, and its
     * id keys the agent's maps.
     */
    final AdParam adParam;

    AdLoadListener(VivoNativeAgent vivoNativeAgent, AdParam adParam) {
        this.agent = vivoNativeAgent;
        this.adParam = adParam;
    }

    @Override
    public void onADLoaded(List<NativeResponse> list) {
        // A null or empty list is reported with the same -12 code used later for missing images,
        // and nothing is stored.
        if (list == null || list.size() <= 0) {
            LogUtil.d("ad-vv", "VivoNativeAgent loadAD - native ad NativeResponse is null, setStatusLoadFail");
            this.adParam.reportLoadFail("-12", "ad url is null", "", "");
            return;
        }

        // Only the first response is used; any further responses in the list are ignored.
        NativeResponse nativeResponse = list.get(0);
        final NativeAdData nativeAdData = new NativeAdData(AdSdkCoordinator.getSharedInstance().getApplication(), this.adParam);
        // The ad-mark bitmap loads asynchronously and may arrive after onNativeLoaded. A failure
        // only logs.
        if (!TextUtils.isEmpty(nativeResponse.getAdMarkUrl())) {
            ImageLoader.instance().loadBitmap(AdSdkCoordinator.getSharedInstance().getApplication(), nativeResponse.getAdMarkUrl(), new ImageLoader.ImageLoadListener() {
                @Override
                public void onError(String url, String msg) {
                    Log.e("ad-vv", "VivoNativeAgent Ad picture is null");
                }

                @Override
                public void onBitmap(String url, Bitmap bitmap) {
                    nativeAdData.setAdMarkBitmap(bitmap);
                }
            });
        }
        // A null icon URL leaves the icon unset rather than storing null.
        String iconUrl = nativeResponse.getIconUrl();
        if (iconUrl != null) {
            nativeAdData.setIconUrl(iconUrl);
        }
        nativeAdData.setNativeResponse(nativeResponse);
        nativeAdData.setTitle(nativeResponse.getTitle());
        nativeAdData.setDesc(nativeResponse.getDesc());
        // The button label depends only on the app status: 0 and 1 each get their own label, and
        // any other value gets the fallback label.
        switch (nativeResponse.getAPPStatus()) {
            case 0:
                nativeAdData.setButtonText("安装应用");
                break;
            case 1:
                nativeAdData.setButtonText("打开应用");
                break;
            default:
                nativeAdData.setButtonText("查看详情");
                break;
        }
        // Both callbacks are set before the material checks, so they are already in place when a
        // branch below reports a failure and returns.
        this.adParam.setCloseListener(new ReleaseCallback(this));
        nativeAdData.setBindCallback(new NativeDataCallback(this, nativeAdData));
        // Mode 1 needs at least one image, mode 4 is handled as video with optional images, and
        // any other mode is image-based except for natBanner requests. Example: mode 1 with two
        // URLs gives GroupImgs, with one URL gives SignleImg, and with none gives a -12 failure.
        switch (nativeResponse.getMaterialMode()) {
            case 1:
                // Returning here skips both onNativeLoaded and the store into agent.nativeAds.
                if (nativeResponse.getImgUrl() == null || nativeResponse.getImgUrl().size() <= 0) {
                    this.adParam.reportLoadFail("-12", "ad url is null", "", "");
                    return;
                }
                if (nativeResponse.getImgUrl().size() > 1) {
                    nativeAdData.setMaterialType("GroupImgs");
                } else if (nativeResponse.getImgUrl().size() == 1) {
                    nativeAdData.setMaterialType("SignleImg");
                }
                nativeAdData.setImageUrls(nativeResponse.getImgUrl());
                LogUtil.d("ADLog--ad-vv", "setNativeDataLoadSuccess id = " + this.adParam.getId());
                this.adParam.onNativeLoaded(nativeAdData);
                break;
            case 4:
                // Images are optional for video; they are set only when the list is non-empty and
                // its first entry is not null.
                if (nativeResponse.getImgUrl() != null && nativeResponse.getImgUrl().size() > 0) {
                    if (nativeResponse.getImgUrl().get(0) != null) {
                        nativeAdData.setImageUrls(nativeResponse.getImgUrl());
                    }
                }
                nativeAdData.setMaterialType("video");
                // The video view is created at load time and handed to the agent through
                // NativeAdData; bindNativeView later registers it with the SDK.
                NativeVideoView nativeVideoView = new NativeVideoView(CoreManager.getInstance2().getApplication());
                nativeAdData.setVideoView(nativeVideoView);
                // Each media event goes to whichever video listener is set on the NativeAdData
                // when the event fires, so a listener attached after loading still receives
                // events. With no listener attached, events are only logged.
                nativeVideoView.setMediaListener(new MediaListener() {
                    @Override
                    public void onVideoStart() {
                        LogUtil.d("ad-vv", "VivoNativeAgent native video start");
                        // A start event is reported to the listener as both a load and a start of
                        // play.
                        if (nativeAdData.getVideoAdListener() != null) {
                            nativeAdData.getVideoAdListener().onVideoLoad();
                            nativeAdData.getVideoAdListener().onVideoAdStartPlay();
                        }
                    }

                    @Override
                    public void onVideoPlay() {
                        LogUtil.d("ad-vv", "VivoNativeAgent native video play");
                        if (nativeAdData.getVideoAdListener() != null) {
                            nativeAdData.getVideoAdListener().onVideoAdContinuePlay();
                        }
                    }

                    @Override
                    public void onVideoPause() {
                        LogUtil.d("ad-vv", "VivoNativeAgent native video pause");
                        if (nativeAdData.getVideoAdListener() != null) {
                            nativeAdData.getVideoAdListener().onVideoAdPaused();
                        }
                    }

                    @Override
                    public void onVideoCompletion() {
                        LogUtil.e("ad-vv", "VivoNativeAgent native video complete");
                        if (nativeAdData.getVideoAdListener() != null) {
                            nativeAdData.getVideoAdListener().onVideoAdComplete();
                        }
                    }

                    @Override
                    public void onVideoError(VivoAdError vivoAdError) {
                        LogUtil.e("ad-vv", "VivoNativeAgent native video error,errorCode=" + vivoAdError.getCode() + ",errorMsg=" + vivoAdError.getMsg());
                        if (nativeAdData.getVideoAdListener() != null) {
                            nativeAdData.getVideoAdListener().onVideoAdError(vivoAdError.getCode(), vivoAdError.getMsg());
                        }
                    }

                    // Caching is logged but not forwarded.
                    @Override
                    public void onVideoCached() {
                        LogUtil.e("ad-vv", "VivoNativeAgent native video onVideoCached");
                    }
                });
                LogUtil.d("ADLog--ad-vv", "setNativeDataLoadSuccess id = " + this.adParam.getId());
                this.adParam.onNativeLoaded(nativeAdData);
                break;
            default:
                // For type yuans the material type starts as model, but it is overwritten below
                // whenever usable images exist.
                if (TextUtils.equals(this.adParam.getType(), "yuans")) {
                    nativeAdData.setMaterialType("model");
                }
                // A list whose first entry is null counts as having no images, even if later
                // entries are present.
                if (nativeResponse.getImgUrl() != null && nativeResponse.getImgUrl().size() > 0
                        && nativeResponse.getImgUrl().get(0) != null) {
                    if (nativeResponse.getImgUrl().size() > 1) {
                        nativeAdData.setMaterialType("GroupImgs");
                    } else if (nativeResponse.getImgUrl().size() == 1) {
                        nativeAdData.setMaterialType("SignleImg");
                    }
                    nativeAdData.setImageUrls(nativeResponse.getImgUrl());
                } else if (!TextUtils.equals(this.adParam.getType(), "natBanner")) {
                    LogUtil.d("ad-vv", "VivoNativeAgent imgurl is null, setStatusLoadFail");
                    this.adParam.reportLoadFail("-12", "ad url is null", "", "");
                    return;
                }
                LogUtil.d("ADLog--ad-vv", "setNativeDataLoadSuccess id = " + this.adParam.getId());
                this.adParam.onNativeLoaded(nativeAdData);
                break;
        }
        // Reached only on the success paths, after onNativeLoaded has already run, so anything
        // that call does synchronously does not yet see this data in nativeAds.
        this.agent.nativeAds.put(this.adParam.getId(), nativeAdData);
    }

    @Override
    public void onAdShow(NativeResponse nativeResponse) {
        LogUtil.i("ad-vv", "VivoNativeAgent native onAdShow");
    }

    @Override
    public void onClick(NativeResponse nativeResponse) {
        LogUtil.i("ad-vv", "VivoNativeAgent native ad onClick");
        // Unlike show events, clicks are forwarded to the request.
        this.adParam.onClicked();
    }

    @Override
    public void onNoAD(AdError adError) {
        LogUtil.i("ad-vv", "VivoNativeAgent native ad load onNoAD: code=" + adError.getErrorCode() + " -- msg=" + adError.getErrorMsg());
        // The SDK's numeric error code is passed on as a string, next to the fixed -20 code.
        this.adParam.reportLoadFail("-20", "", "" + adError.getErrorCode(), adError.getErrorMsg());
    }
}
