package app.ad.vivo;

import android.app.Activity;

import com.brilavan.ad.common.AdConfig;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.BaseAdapter;

/**
 * The vivo adapter named by the asset wbADFiles/vivo.xml. Every instance, the coordinator's and
 * the ones SplashAdManager makes by reflection, works on the one AdManager.
 */
public class VivoAdapter extends BaseAdapter {
    /**
     * All adapter methods delegate to this one shared manager.
     */
    private final AdManager manager = AdManager.getInstance();

    @Override
    public String getName() {
        return "vivo";
    }

    @Override
    public boolean init(Activity activity) {
        return manager.init();
    }

    @Override
    public void loadAdSource(AdConfig adConfig) {
        // Loading the ad source only prepares the splash from the config; ads load through loadAD.
        manager.initSplash(adConfig);
    }

    @Override
    public void loadAD(AdParam param) {
        manager.loadAd(param);
    }

    @Override
    public void openAD(AdParam param, AdInfo adInfo) {
        manager.showAd(param, adInfo);
    }

    @Override
    public void closeAD(AdParam param) {
        manager.closeAd(param);
    }

    @Override
    public void clearTimeOutAd(AdParam param) {
        // Timed-out ads go to the manager's destroyAd rather than closeAd.
        manager.destroyAd(param);
    }

    @Override
    public void onPause() {
        manager.onActivityPause();
    }

    @Override
    public void onResume() {
        manager.onActivityResume();
    }

    @Override
    public void onDestroy() {
        manager.onActivityDestroy();
    }

    public void openSplash(AdParam adParam, String type) {
        manager.openSplash(adParam, type);
    }

    public void openSplash(String slotId, String appId, String appKey, String type) {
        // This overload calls preloadAd, passing slotId, appId, appKey and type through unchanged.
        manager.preloadAd(slotId, appId, appKey, type);
    }
}
