/*
 * Routes ad requests to one agent per vivo ad format, choosing the agent from the param's type
 * string, and holds requests that arrive before the vivo SDK has initialised. init must run first:
 * it builds the agents, forwards pause, resume and destroy of CoreManager's current activity to
 * them, and installs the init callback. Until VivoSdkInitializer reports success, splash loads
 * wait in the single pendingAd and other loads wait in pendingAds, and the init callback replays
 * both. showAd and closeAd then reach the same agents by type.
 */
package app.ad.vivo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilavan.ad.common.AdConfig;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.utils.LogUtil;

import app.sdk.core.CoreManager;

import java.util.HashMap;
import java.util.Map;

public class AdManager {
    public static String TAG = "VivoAdManager";
    private BannerAgent bannerAgent;
    private VivoNativeAgent feedAgent;
    private VivoNativeExpressAgent nativeSplashAgent;
    private IconAgent iconAgent;
    private VivoSplashAgent splashAgent;
    private VivoInterstitialAgent plaqueAgent;
    private VivoVideoAgent videoAgent;
    private static AdManager instance;

    /**
     * Loads waiting for SDK init, keyed by ad code. A second load with the same code before init
     * replaces the first. The init callback passes each entry to loadAd and then empties the map.
     */
    private Map<String, AdParam> pendingAds = new HashMap<>();
    /**
     * Single waiting splash from openSplash or preloadAd; a later call before init overwrites it,
     * so the init callback loads only the newest.
     */
    private AdParam pendingAd;

    /**
     * Lazily creates the shared instance on first call; init still has to be called on it before
     * the agent methods work, since every agent field starts null.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Hands the same param to all seven agents, whatever its type.
     */
    public void destroyAd(AdParam adParam) {
        bannerAgent.releaseBanner(adParam);
        splashAgent.stop(adParam);
        feedAgent.onAdEvent(adParam);
        nativeSplashAgent.destroyAd(adParam);
        iconAgent.releaseIcon(adParam);
        plaqueAgent.remove(adParam);
        videoAgent.remove(adParam);
    }

    /**
     * Dispatches by type; types with no case here, such as msg, natBanner, natPlaque and yuans,
     * are ignored. plaque passes no AdInfo to the interstitial agent, while plaqueVideo passes it.
     */
    public void showAd(AdParam param, AdInfo adInfo) {
        String type = param.getType();
        Log.i("ad-vv", TAG + " openAD type " + type + ",openType=" + param.getOpenType());
        switch (type) {
            case "video":
                videoAgent.show(param, adInfo);
                break;
            case "plaque":
                plaqueAgent.show(param, null);
                break;
            case "plaqueVideo":
                plaqueAgent.show(param, adInfo);
                break;
            case "splash":
                // The SDK splash request happens here at show time: loadAd answers a splash load
                // with onLoaded at once, without calling the SDK.
                splashAgent.load(param.getCode(), param, adInfo);
                break;
            case "icon":
                iconAgent.showIcon(param, adInfo);
                break;
            case "banner":
                bannerAgent.showBanner(param, adInfo);
                break;
            case "natSplash":
                nativeSplashAgent.showSplash(param, adInfo);
                break;
        }
    }

    /**
     * Loads a native splash, shown as soon as it loads. While the coordinator is not initialised it
     * parks the param as the single pending splash and starts init, whose callback loads it.
     */
    public void openSplash(AdParam adParam, String type) {
        adParam.putParam("strategyType", "splash");
        if (!VivoSdkInitializer.getInstance().isInitSuccess()) {
            // In the init callback, a param whose type is splash goes to splashAgent and any other
            // type goes to nativeSplashAgent.
            pendingAd = adParam;
            VivoSdkInitializer.getInstance().init(AdSdkCoordinator.getSharedInstance().getApplication(), adParam.getAppId());
        } else {
            if (nativeSplashAgent == null) {
                nativeSplashAgent = new VivoNativeExpressAgent();
            }
            nativeSplashAgent.loadAd(adParam);
        }
    }

    /**
     * 初始化开屏广告
     */
    public void initSplash(AdConfig adConfig) {
        // Only starts SDK init; no ad is loaded and nothing is queued, though anything already
        // waiting is replayed by the init callback.
        if (!VivoSdkInitializer.getInstance().isInitSuccess()) {
            String appId = adConfig.getAppId();
            VivoSdkInitializer.getInstance().init(AdSdkCoordinator.getSharedInstance().getApplication(), appId);
        }
    }

    /**
     * Builds a param from the raw ids with id -1, then takes the same init-or-load path as
     * openSplash, except that type splash loads through splashAgent with no AdInfo.
     */
    public void preloadAd(String adId, String appId, String appKey, String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", adId);
        params.put("appid", appId);
        params.put("appkey", appKey);
        params.put("type", type);
        params.put("strategyType", "splash");
        params.put("id", "-1");
        final AdParam adParam = new AdParam(params);
        if(!VivoSdkInitializer.getInstance().isInitSuccess()) {
            pendingAd = adParam;
            VivoSdkInitializer.getInstance().init(AdSdkCoordinator.getSharedInstance().getApplication(), appId);
        } else {
            if(type.equals("splash")) {
                splashAgent.load(adId, adParam, null);
            } else {
                if (nativeSplashAgent == null) {
                    nativeSplashAgent = new VivoNativeExpressAgent();
                }
                nativeSplashAgent.loadAd(adParam);
            }
        }
    }

    public void closeAd(AdParam adParam) {
        String type = adParam.getType();
        Log.i("ad-vv", TAG + " Close type " + type + ",openType=" + adParam.getOpenType());
        // Maps the type to a small code first; any type not listed, such as splash or natSplash,
        // leaves -1 and falls through the second switch with no effect. plaque and plaqueVideo
        // both close through the interstitial agent.
        int adType = -1;
        switch (type) {
            case "video":
                adType = 3;
                break;
            case "plaque":
                adType = 1;
                break;
            case "plaqueVideo":
                adType = 2;
                break;
            case "banner":
                adType = 0;
                break;
            case "icon":
                adType = 4;
                break;
        }
        switch (adType) {
            case 0:
                bannerAgent.closeBanner(adParam);
                break;
            case 1:
            case 2:
                plaqueAgent.close(adParam);
                break;
            case 3:
                videoAgent.finish(adParam);
                break;
            case 4:
                iconAgent.closeIcon(adParam);
                break;

        }
    }

    /**
     * Each call creates a fresh set of agents, registers a lifecycle observer on CoreManager's
     * application and replaces the init callback; it returns true in every case.
     */
    public boolean init() {
        bannerAgent = new BannerAgent();
        feedAgent = new VivoNativeAgent();
        nativeSplashAgent = new VivoNativeExpressAgent();
        iconAgent = new IconAgent();
        splashAgent = new VivoSplashAgent();
        plaqueAgent = new VivoInterstitialAgent();
        videoAgent = new VivoVideoAgent();
        CoreManager.getInstance2().getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Only the activity CoreManager reports as current drives the agents; events from
                // other activities are ignored.
                if (CoreManager.getInstance2().getActivity() == activity) {
                    onActivityDestroy();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (CoreManager.getInstance2().getActivity() == activity) {
                    onActivityPause();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (CoreManager.getInstance2().getActivity() == activity) {
                    onActivityResume();
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }
        });

        VivoSdkInitializer.getInstance().setCallback(new VivoSdkInitializer.InitCallback() {
            @Override
            public void onInit() {
                // The single pending splash is loaded before the queued loads, and it is cleared
                // afterwards so a later init callback does not load it again.
                if(pendingAd != null) {
                    if(TextUtils.equals(pendingAd.getType(), "splash")) {
                        splashAgent.load(pendingAd.getCode(), pendingAd, null);
                    } else {
                        nativeSplashAgent.loadAd(pendingAd);
                    }
                    pendingAd = null;
                }

                for (Map.Entry<String, AdParam> entry : pendingAds.entrySet()) {
                    AdParam adParam = entry.getValue();
                    // loadAd checks init state again before dispatching.
                    if (adParam != null) loadAd(adParam);
                }
                pendingAds.clear();
            }
        });

        return true;
    }

    public void loadAd(AdParam param) {
        if (param == null)
            return;

        if (!VivoSdkInitializer.getInstance().isInitSuccess()) {
            Log.i("ad-vv", TAG + " add type " + param.getType());
            // Keyed by code rather than id, so when two params share a code only the later one is
            // kept.
            pendingAds.put(param.getCode(), param);
            return;
        }

        String type = param.getType();
        Log.i("ad-vv", TAG + " loadAD type " + type);
        switch (type) {
            case "video":
                videoAgent.load(param);
                break;
            case "banner":
                bannerAgent.requestBanner(param);
                break;
            case "msg":
            case "natBanner":
            case "natPlaque":
                feedAgent.loadNativeAd(param);
                break;
            case "plaque":
            case "plaqueVideo":
                plaqueAgent.load(param);
                break;
            case "splash":
                param.onLoaded();
                break;
            case "icon":
                iconAgent.loadIcon(param);
                break;
            case "natSplash":
            case "yuans":
                nativeSplashAgent.loadAd(param);
                break;
        }
    }

    public boolean isVideoReady() {
        return videoAgent.isRewarded();
    }

    /**
     * Only the feed and icon agents are released; destroyAll also unlocks icon loading.
     */
    public void onActivityDestroy() {
        feedAgent.release();
        iconAgent.destroyAll();
    }

    public void onActivityPause() {
        LogUtil.d("ad-vv", TAG + " splashPause");
        videoAgent.pause();
        splashAgent.pause();
        feedAgent.pauseVideo();
        nativeSplashAgent.onPause();
    }

    public void onActivityResume() {
        LogUtil.d("ad-vv", TAG + " splashResume");
        videoAgent.resume();
        splashAgent.destroy();
        feedAgent.resumeVideo();
        nativeSplashAgent.onResume();
    }
}
