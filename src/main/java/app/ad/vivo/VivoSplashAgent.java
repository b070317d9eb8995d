/*
 * Loads and shows Vivo splash ads in the framework's "splash" layout, for two kinds of request. A
 * real AdParam (id not -1) is driven through the param: the ready view is kept in views under its
 * id and handed to AdInfo, and listener events become param calls. A null param or id -1 is a
 * self-run splash: a default view goes up first, the ready view goes into cachedView and then into
 * the layout, and events are logged with reportTrack and posId. Skip, time-over and failure all
 * end in jumpNext, which clears the layout and cachedView, and the first load may be postponed
 * until three seconds after SDK init.
 */
package app.ad.vivo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.toast.ScreenUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAd;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAdListener;

import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;

public class VivoSplashAgent {
    /**
     * The view shown for a self-run splash; set when an ad is ready and cleared in every jumpNext.
     */
    private View cachedView;
    /**
     * Ready splash views for real requests, keyed by param id; jumpNext removes the entry.
     */
    private SparseArray<View> views = new SparseArray<>();

    /**
     * Only the first load call is checked against the SDK init time.
     */
    private boolean firstLoad = true;

    public void pause(){
    }
    public void stop(final AdParam param){
    }
    public void destroy(){
    }

    private void loadSplash(final Activity activity, final String posId, final AdParam adParam, final AdInfo info){
        // Self-run case: the default splash view fills the layout while the ad loads; openAd later
        // removes it with removeAllViews.
        if (adParam == null || adParam.getId() == -1) {
            View splashView = SplashConfig.getInstance().createSplashViewDefault(activity, SplashConfig.getInstance().isBlackFirst());
            // NoSplash gives no view.
            if (splashView != null) {
                AdSdkCoordinator.getSharedInstance().getAdLayout("splash").addView(splashView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        }

        LogUtil.i("ad-vv", "VivoSplashAgent --  splash load adid=" + (adParam != null ? adParam.getId() : -1));

        AdParams.Builder builder = new AdParams.Builder(posId);
        builder.setFetchTimeout(3000);
        try {
            // The app's label and version name become the splash title and description; if the
            // package lookup fails they stay unset and loading still goes on.
            PackageInfo packInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // loadLabel reads a label given as a resource or as literal text.
            builder.setAppTitle(packInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
            builder.setAppDesc(packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Landscape gets orientation 2 and portrait 1, measured when the load starts.
        if (!ScreenUtils.isPortrait(activity)) {
            builder.setSplashOrientation(2);
        }else{
            builder.setSplashOrientation(1);
        }

        UnifiedVivoSplashAd unifiedVivoSplashAd = new UnifiedVivoSplashAd(activity, new UnifiedVivoSplashAdListener() {
            @Override
            public void onAdReady(View view) {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onAdReady");
                // A real request stores the view under its id and hands it to AdInfo through
                // openAd; otherwise the view becomes cachedView and openAd adds it to the layout
                // itself.
                if (adParam != null && adParam.getId() != -1) {
                    views.put(adParam.getId(), view);
                    adParam.onDataLoaded();
                    openAd(view, adParam, info);
                }else{
                    cachedView =view;
                    AdParam.reportTrack("vivo",AdParam.AdStatus.LOADDATA,posId);
                    openAd(cachedView,adParam,null);
                }
            }

            @Override
            public void onAdShow() {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onAdShow");
                if (adParam != null && adParam.getId() != -1) {
                    adParam.tryShow();
                } else {
                    AdParam.reportTrack("vivo",AdParam.AdStatus.SELFSHOW,posId);
                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onAdFailed " + "-- code=" + vivoAdError.getCode() + " msg=" + vivoAdError.getMsg());
                if (adParam != null && adParam.getId() != -1) {
                    adParam.reportOpenFail("-20", "", "" + vivoAdError.getCode(), vivoAdError.getMsg());
                } else {
                    AdParam.reportTrack("vivo", AdParam.AdStatus.LOADFAIL,posId);
                }
                // A failure ends the splash the same way a skip or time-over does.
                jumpNext(posId,adParam);
            }

            @Override
            public void onAdClick() {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onADClicked");
                if (adParam != null && adParam.getId() != -1) {
                    adParam.onClicked();
                } else {
                    AdParam.reportTrack("vivo", AdParam.AdStatus.CLICKED,posId);
                }
            }

            @Override
            public void onAdSkip() {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onAdSkip");
                if (adParam != null && adParam.getId() != -1) {
                    // Skip counts as a completed open: the real param gets onOpenSuccess, and the
                    // self-run case logs both load success and show.
                    adParam.onOpenSuccess();
                } else {
                    AdParam.reportTrack("vivo", AdParam.AdStatus.LOADSUCC,posId);
                    AdParam.reportTrack("vivo", AdParam.AdStatus.SHOW,posId);
                }
                jumpNext(posId,adParam);
            }

            @Override
            public void onAdTimeOver() {
                LogUtil.i("ad-vv", "VivoSplashAgent --  splash onAdTimeOver");
                if (adParam != null && adParam.getId() != -1) {
                    // Time-over is treated exactly like skip.
                    adParam.onOpenSuccess();
                } else {
                    AdParam.reportTrack("vivo", AdParam.AdStatus.LOADSUCC,posId);
                    AdParam.reportTrack("vivo", AdParam.AdStatus.SHOW,posId);
                }
                jumpNext(posId,adParam);
            }
        }, builder.build());
        unifiedVivoSplashAd.loadAd();
    }

    /**
     * Clears the splash layout first, which also removes the default view; with both param and
     * info the view goes through info.addView, otherwise cachedView rather than wrapperView is
     * added full size, and a null cachedView is only logged.
     */
    private void openAd(View wrapperView, AdParam param, AdInfo info) {
        LogUtil.d("ad-vv", "VivoSplashAgent --  -- openad adid：" + (param != null ? param.getId() : -1));
        AdSdkCoordinator.getSharedInstance().getAdLayout("splash").removeAllViews();
        if (param != null && info != null) {
            info.addView(wrapperView,"splash");
        } else {
            if (cachedView != null) {
                // Android's addView throws if the view already has a parent; that is caught and
                // logged here.
                try {
                    AdSdkCoordinator.getSharedInstance().getAdLayout("splash").addView(cachedView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.d("ad-vv", "VivoSplashAgent --  -- openad adview is null");
            }
        }
    }

    /**
     * Ends a splash: a real param has its view entry removed and is closed, the self-run case logs
     * a close, and both paths clear the layout and cachedView.
     */
    private void jumpNext(String posId,AdParam param) {
        LogUtil.i("ad-vv", "VivoSplashAgent --  splash toNextActivity");
        if (param != null && param.getId() != -1) {
            cachedView = views.get(param.getId());
            views.remove(param.getId());
            param.doClose();
        } else {
            AdParam.reportTrack("vivo", AdParam.AdStatus.CLOSE,posId);
        }
        AdSdkCoordinator.getSharedInstance().getAdLayout("splash").removeAllViews();
        cachedView = null;
    }

    /**
     * Always loads on the current activity from CoreManager, not one chosen by the caller.
     */
    public void load(final String posId,final AdParam adParam, final AdInfo info){
        if (firstLoad) {
            LogUtil.i("ad-vv", "VivoSplashAgent --  It's the first time to loadAD, delay 3s");
            // firstLoad is cleared before the check, so later calls never wait, even if this one
            // was not delayed.
            firstLoad = false;
            long delaySeconds = 3;
            long gap = System.currentTimeMillis() - VivoSdkInitializer.getInstance().getInitTime();
            // wait until three seconds have passed since the SDK finished initializing
            if (gap < delaySeconds * 1000 && gap > 0) {
                // Example: if init finished 1200 ms ago, gap is 1200 and the load runs after 1800
                // ms; a gap of 0 or less, or of 3000 or more, including when initTime is still 0,
                // loads at once.
                Scheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("ad-vv", "VivoSplashAgent --  5s gone, loadVivoMsgPlaque");
                        loadSplash(CoreManager.getInstance2().getActivity(),posId,adParam,info);
                    }
                }, delaySeconds * 1000 - gap);
                return;
            }
        }
        loadSplash(CoreManager.getInstance2().getActivity(),posId,adParam,info);
    }

}
