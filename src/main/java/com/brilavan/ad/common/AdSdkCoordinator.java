/*
 * Coordinates a set of ad platform adapters and the per-activity view containers that show their
 * ads. On application attach, adapter class names are read from XML assets, loaded by reflection
 * and kept when their init succeeds. Ad requests arrive as JSON or parameter strings, are turned
 * into AdParam objects registered by id, and are then routed by agent name to the matching
 * adapter, or to NativeDispatchProxy for msg, yuans and cached native types. Most view work is
 * posted to the UI thread through Scheduler, and containers are created lazily per activity by
 * getAdLayout.
 */
package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qq.e.base.IInApp;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.kinetic.jni.ADNative;

import app.ads.util.JsonMapUtil;
import app.oaid.mapping.AssetMappingConfig;
import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;
import brilavan.sdk.config.AdLogReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class AdSdkCoordinator extends SingletonBase {
    /**
     * Maps the current activity's hashCode as a string to a map from position name to the
     * FrameLayout container for that position; several names share one container, such as banner
     * and natBanner.
     */
    public ConcurrentHashMap<String, HashMap<String, FrameLayout>> layoutsByActivity;
    private Application application;
    private List<BaseAdapter> adapters;
    /**
     * Registered ad parameters keyed by ad id; entries are added by loadAd and removed by removeAd
     * or trimExpiredAds.
     */
    private ConcurrentHashMap<Integer, AdParam> adParams;
    /**
     * Banner container width computed in getAdLayout: either three fifths of the longer screen
     * side or -1 (MATCH_PARENT).
     */
    private int bannerWidth;
    private boolean enabled;
    /**
     * 1 when the banner is considered shown and 0 when hidden; showBanner and hideBanner return
     * early when the state already matches.
     */
    private int bannerState;
    /**
     * 0 hides and shows containers through visibility; 1 and 2 shrink containers to 1x1 and
     * restore their size instead.
     */
    private int layoutMode;
    /**
     * Banner width saved when the banner is shrunk; -3 means no width is saved.
     */
    private int savedBannerWidth;
    private boolean specialMode;
    /**
     * Adapter class names read from asset XML files; static, and cleared on each loadAdapterNames
     * call.
     */
    private static final List<String> adapterClassNames = new ArrayList();

    private AdParam resolveAdParam(HashMap<String, String> params) {
        return this.resolveAdParamUpdate(params, true);
    }

    /**
     * Looks up the registered AdParam by the map's "id" entry and returns null for a null map or a
     * missing id. Integer.parseInt throws NumberFormatException for a non-numeric id. The map's
     * values are merged into the stored param only when mergeParams is true and the map has more
     * than five entries, so a bare {"id":"7"} map only finds the param and leaves it unchanged.
     */
    private AdParam resolveAdParamUpdate(HashMap<String, String> params, boolean mergeParams) {
        if (params == null) {
            return null;
        } else {
            String idStr = params.get("id");
            if (idStr == null) {
                return null;
            } else {
                AdParam param = this.adParams.get(Integer.parseInt(idStr));
                if (mergeParams && param != null && params.size() > 5) {
                    param.setParams(params);
                }
                return param;
            }
        }
    }

    /**
     * Tries each name collected by loadAdapterNames, so loadAdapterNames must run first; this
     * order is kept by applicationAttachBaseContext.
     */
    private void loadAdapters() {
        Iterator<String> iterator = adapterClassNames.iterator();
        while (iterator.hasNext()) {
            String cls = iterator.next();
            this.loadAdapter(cls);
        }
    }

    /**
     * Posts showOpenOrInstallDialog two seconds later when the param's open type is plaque or
     * video.
     */
    private void scheduleDialogCheck(AdParam param) {
        if ((param == null || !param.getOpenType().equals("plaque")) && !param.getOpenType().equals("video")) {
            return;
        }
        Scheduler.postDelayed(new Runnable() {
            public void run() {
                AdSdkCoordinator.this.showOpenOrInstallDialog();
            }
        }, 2000L);
    }

    /**
     * Loads the class by name and creates it with its no-argument constructor. It is kept only if
     * it extends BaseAdapter and its init returns true for the current activity; any exception is
     * printed and the adapter is skipped.
     */
    private void loadAdapter(String className) {
        if (className == null) {
            return;
        }

        ClassLoader classLoader = AdSdkCoordinator.class.getClassLoader();
        try {
            assert classLoader != null;
            Class<?> clazz = classLoader.loadClass(className);
            if (BaseAdapter.class.isAssignableFrom(clazz)) {
                BaseAdapter adapter = (BaseAdapter) clazz.newInstance();
                boolean success = adapter.init(this.getCurrentActivity());
                if (success) {
                    LogUtil.d("ad-manager", "adapter found: " + className);
                    this.adapters.add(adapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only for banner or natBanner ads, matched by either type or open type, and positions
     * the shared banner container.
     */
    private void adjustBannerGravity(final AdParam param) {
        final String type = param.getType();
        String openType = param.getOpenType();
        LogUtil.debug("ad-manager", "SDKManager openAD  adType=" + type + " -- adOpenType=" + openType + " substyle=" + param.getSubStyle());
        if (!TextUtils.equals(type, "banner") && !TextUtils.equals(type, "natBanner") && !TextUtils.equals(openType, "banner") && !TextUtils.equals(openType, "natBanner")) {
            return;
        }
        try {
            int gravity = param.getSubStyle();
            FrameLayout bannerLayout = this.getAdLayout("banner");
            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) bannerLayout.getLayoutParams();
            // Sub styles of 100 and above place the banner at the top
            if (gravity < 100) {
                rl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else {
                gravity = gravity - 100;
                param.putParam("subStyle", String.valueOf(gravity));
                rl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            bannerLayout.setLayoutParams(rl);
        } catch (Exception e) {
            LogUtil.error("ad-manager", "SDKManager openAD error", e);
        }

    }

    /**
     * Starts with the banner marked shown (state 1), layout mode 0, no banner width computed (-1)
     * and no width saved (-3).
     */
    public AdSdkCoordinator() {
        this.layoutsByActivity = new ConcurrentHashMap();
        this.application = null;
        this.adapters = new ArrayList();
        this.adParams = new ConcurrentHashMap();
        this.bannerWidth = -1;
        this.enabled = true;
        this.bannerState = 1;
        this.layoutMode = 0;
        this.savedBannerWidth = -3;
    }

    /**
     * Returns the single coordinator held by SingletonBase for this class.
     */
    public static AdSdkCoordinator getSharedInstance() {
        return (AdSdkCoordinator)getInstance(AdSdkCoordinator.class);
    }

    /**
     * Fetches cached native data for the param's id from NativeDispatchProxy and, when found,
     * merges the given param into the cached data's own param so later dispatch sees current
     * values; null when nothing is cached.
     */
    public NativeData getNativeDataFor(AdParam adParam) {
        if (adParam != null) {
            LogUtil.info("ad-manager", "get id:" + adParam.getId() + ",name:" + adParam.getType());
            NativeData nativeData = (NativeData) NativeDispatchProxy.getInstance().getNativeDataById(adParam.getId());
            if (nativeData != null) {
                nativeData.getAdParam().updateFrom(adParam);
            }

            return nativeData;
        } else {
            LogUtil.debug("ad-manager", "getNativeData error1 :  param is null");
            return null;
        }
    }

    public NativeData getNativeDataByPosition(String position) {
        return this.fetchNativeData(position, 0, 0, 0, 0);
    }

    /**
     * Asks ADNative for a cached ad description for the position as JSON. When the parsed map
     * holds an id, a fresh AdParam built from it is used to look up the cached native data;
     * otherwise it returns null.
     */
    public NativeData fetchNativeData(String position, int width, int height, int rate, int bidFloor) {
        String str = ADNative.getADCache(position, width, height, rate, bidFloor, 0);
        HashMap<String, String> adParamMap = JsonMapUtil.parseJsonToMap(str);
        NativeData nativeData = null;
        if (adParamMap.containsKey("id")) {
            nativeData = this.getNativeDataFor(new AdParam(adParamMap));
        } else {
            LogUtil.debug("ad-manager", "getNativeData error :  HashMap is null,PositionName is " + position);
        }

        return nativeData;
    }

    /**
     * Returns the pause time of the registered param with this id, or 0 when none is registered.
     */
    public int getAdParamInt(int id) {
        AdParam adParam = this.findAdParamById(id);
        return adParam != null ? adParam.getPauseTime() : 0;
    }

    /**
     * Marks the banner hidden at once, then on the UI thread hides its container according to
     * layoutMode.
     */
    public void hideBanner() {
        LogUtil.debug("ad-manager", "hideBanner -- ");
        if (this.bannerState == 0) {
            return;
        }
        LogUtil.debug("ad-manager", "hideBanner -- ");
        this.bannerState = 0;
        final String positionName = "banner";

        Scheduler.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout layout = AdSdkCoordinator.this.getAdLayout(positionName);
                if (layout != null) {
                    switch(AdSdkCoordinator.this.layoutMode) {
                    // Mode 1 keeps the container attached and shrinks it to 1x1, saving its width
                    // first so showBanner can restore it; the width is saved only while the
                    // sentinel -3 is set, so repeated hides keep the first width.
                    case 1: {
                        ViewGroup.LayoutParams rl = layout.getLayoutParams();
                        if (AdSdkCoordinator.this.savedBannerWidth == -3) {
                            AdSdkCoordinator.this.savedBannerWidth = rl.width;
                        }

                        rl.height = 1;
                        rl.width = 1;
                        layout.setLayoutParams(rl);
                        break;
                    }
                    // Mode 2 shrinks the same way and has no break, so it also runs the default
                    // branch and sets the container to GONE.
                    case 2: {
                        ViewGroup.LayoutParams rl = layout.getLayoutParams();
                        if (AdSdkCoordinator.this.savedBannerWidth == -3) {
                            AdSdkCoordinator.this.savedBannerWidth = rl.width;
                        }
                        rl.height = 1;
                        rl.width = 1;
                        layout.setLayoutParams(rl);
                    }
                    default:
                        layout.setVisibility(View.GONE);
                    }
                }

            }
        });

    }

    /**
     * Hides the msg container on the UI thread: INVISIBLE in every mode except 1, where it is
     * shrunk to 1x1 instead. No size is saved; showMsgAd restores it to MATCH_PARENT.
     */
    public void hideMsgAd() {
        final String positionName = "msg";

        Scheduler.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout layout = AdSdkCoordinator.this.getAdLayout(positionName);
                Log.i("SHLog", "hideMsgAD" + AdSdkCoordinator.this.layoutMode);
                if (layout != null) {
                    if (AdSdkCoordinator.this.layoutMode != 1) {
                        layout.setVisibility(View.INVISIBLE);
                    } else {
                        ViewGroup.LayoutParams rl = layout.getLayoutParams();
                        rl.height = 1;
                        rl.width = 1;
                        layout.setLayoutParams(rl);
                    }
                }

            }
        });
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getBannerState() {
        return this.bannerState;
    }

    /**
     * Parses the parameter string into a new AdParam and, on success, registers it by id before
     * posting the load to the UI thread, so lookups by id find it even before the adapter starts
     * loading. When no adapter matches the agent, a load failure is reported on the param.
     */
    public void loadAd(String param) {
        final AdParam adParam = new AdParam();
        if (adParam.parseParams(param)) {
            synchronized(AdSdkCoordinator.this) {
                this.adParams.put(adParam.getId(), adParam);
                Runnable r = new Runnable() {
                    public void run() {
                        String agent = adParam.getAgent();

                        final BaseAdapter adapter = AdSdkCoordinator.this.findAdapterByName(agent);
                        if (adapter != null) {
                            // Native-style types (msg, yuans, any type containing "nat", and draw)
                            // get a listener that stores the loaded native data in
                            // NativeDispatchProxy under the ad id; openAd and closeAdInternal
                            // later find it there.
                            if (adParam.getType().equals("msg") || adParam.getType().equals("yuans") || adParam.getType().contains("nat") || adParam.getType().equals("draw")) {
                                adParam.setLoadListener(new AdParam.LoadListener() {
                                    public void onNativeLoaded(NativeData nativeData) {
                                        NativeDispatchProxy.getInstance().putNativeData(adParam.getId(), nativeData);
                                        LogUtil.debug("ad-manager", " onDataLoadSuccess  id : " + adParam.getId());
                                    }

                                    public void onLoadFail(String errorCode, String errorMsg) {
                                        LogUtil.debug("ad-manager", " onDataLoadFailed  id : " + adParam.getId());
                                    }
                                });
                            }

                            adParam.trackPause();
                            adapter.loadAD(adParam);
                            AdMonitor.getSharedInstance().onAdLoad(adParam.getType());
                        } else {
                            adParam.reportLoadFail("", "not find this platform : " + agent);
                            LogUtil.debug("ad-manager", "loadAD   not find this platform : " + agent);
                        }

                    }
                };
                Scheduler.runOnUiThread(r);
            }
        }

    }

    /**
     * Returns true when an adapter with the config's name exists and its load has been posted to
     * the UI thread, not when loading succeeded.
     */
    public boolean loadAdSource(final AdConfig adConfig) {
        final BaseAdapter adapter = this.findAdapterByName(adConfig.getName());
        if (adapter != null) {
            Scheduler.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.loadAdSource(adConfig);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public void onEventReceived(String data) {
    }

    /**
     * Merges the JSON values into the registered param, then reopens it on the UI thread with a
     * default AdInfo; unknown ids are ignored.
     */
    public void refreshAd(String param) {
        HashMap<String, String> adParamMap = JsonMapUtil.parseJsonToMap(param);
        AdParam adParam = this.resolveAdParam(adParamMap);
        if (adParam != null) {
            adParam.setParams(adParamMap);

            synchronized(this) {
                Scheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        AdSdkCoordinator.this.openAd(adParam, AdSdkCoordinator.this.createAdInfo(adParam));
                    }
                });
            }
        }

    }

    /**
     * Requires the param to be registered already by loadAd and returns false otherwise. The
     * incoming param is merged into the registered one, the registry is trimmed once it has more
     * than 30 entries, and the ad is routed to the native dispatcher or to the adapter found by
     * the agent. When no adapter matches, an open failure is reported, any cached native data is
     * dropped and false is returned.
     */
    public boolean openAd(final AdParam adParam, final AdInfo adInfo) {
        AdParam param = this.findAdParamById(adParam.getId());
        if (param == null) {
            LogUtil.warn("ad-manager", "SDKManager openAD param is null");
            return false;
        }
        // Parameters are read before updateFrom merges the incoming values, so the logged info
        // reflects the registered state.
        final HashMap<String, String> paramMap = param.getParams();
        if (!adParam.getOpenType().equals("banner")) {
            AdLogReporter.logAdInfo(paramMap);
        }

        param.updateFrom(adParam);

        final String platform = param.getAgent();
        if (this.adParams.size() > 30) {
            this.trimExpiredAds();
        }
        LogUtil.debug("ad-manager", "SDKManager openAD  param = " + param);

        this.scheduleDialogCheck(param);
        BaseAdapter adapter = this.findAdapterByName(platform);
        String type = param.getType();
        this.adjustBannerGravity(param);
        if (adapter != null) {
            // yuans and msg ads, and natSplash, natBanner and natPlaque ads that already have
            // cached native data, are shown through the native dispatcher and not through the
            // platform adapter.
            if (type.equalsIgnoreCase("yuans") || type.equalsIgnoreCase("msg") || this.getNativeDataFor(adParam) != null && isNativeShown(param.getType())) {
                return NativeDispatchProxy.getInstance().dispatchNativeAd(param, adInfo);
            } else {
                param.onAdStart();
                param.markShowing();
                // When the caller gives no AdInfo, a default one is used that adds views to this
                // coordinator's containers.
                if (adInfo != null) {
                    adapter.openAD(param, adInfo);
                } else {
                    adapter.openAD(param, this.createAdInfo(param));
                }

                return true;
            }
        } else {
            param.reportOpenFail("", "not find this platform : " + platform);
            LogUtil.debug("ad-manager", "openAD  not find this platform : " + platform);
            NativeDispatchProxy.getInstance().removeNativeData(param.getId());
            return false;
        }
    }

    /**
     * Opens already-loaded native data through NativeDispatchProxy after merging its param into
     * the registered one. Any exception during these steps, including a missing registered param,
     * makes it return false.
     */
    public boolean openNativeAd(NativeData nativeData, AdInfo adInfo) {
        boolean ret = false;
        AdParam adParam;
        HashMap paramMap;
        if (nativeData != null && nativeData.getAdParam() != null) {
            try {
                adParam = nativeData.getAdParam();
                AdParam dstParam = this.findAdParamById(adParam.getId());
                paramMap = adParam.getParams();

                if (!adParam.getOpenType().equals("banner")) {
                    AdLogReporter.logAdInfo(paramMap);
                }

                dstParam.updateFrom(adParam);
                if (this.adParams.size() > 30) {
                    this.trimExpiredAds();
                }

                LogUtil.debug("ad-manager", "SDKManager openAD  param = " + adParam);
                this.scheduleDialogCheck(adParam);
                ret = NativeDispatchProxy.getInstance().openEmbeddedAd(nativeData, adInfo);
            } catch (Exception e) {
                return ret;
            }

            return ret;
        } else {
            return false;
        }
    }

    public void onAdEvent(String data, int eventType) {
    }

    /**
     * Removes and destroys every registered param whose status is closed or load failed. The
     * ConcurrentHashMap key iterator supports remove, so entries drop out while the loop runs.
     */
    public void trimExpiredAds() {
        synchronized(this) {
            Iterator<Integer> iterator = this.adParams.keySet().iterator();

            while(iterator.hasNext()) {
                Integer key = iterator.next();
                AdParam adParam = this.adParams.get(key);
                if (adParam != null && (adParam.getCurrentStatus() == AdParam.STATUS_CLOSED || adParam.getCurrentStatus() == AdParam.STATUS_LOAD_FAILED)) {
                    adParam.destroy();
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Unregisters the param, drops any cached native data for its id and destroys the param; a
     * null param is ignored.
     */
    public void removeAd(AdParam adParam) {
        if (adParam != null) {
            int id = adParam.getId();
            if (this.adParams.containsKey(id)) {
                this.adParams.remove(id);
            }

            NativeDispatchProxy.getInstance().removeNativeData(id);
            adParam.destroy();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSpecialMode(boolean specialMode) {
        this.specialMode = specialMode;
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    /**
     * Marks the banner shown, then on the UI thread either shows it or, when the yuans or plaque
     * container holds a view, hides it again. bannerState is already 1 at that point, so the
     * hideBanner call does not return early.
     */
    public void showBanner() {
        if (this.bannerState == 1) {
            return;
        }
        LogUtil.debug("ad-manager", "showBanner -- ");
        this.bannerState = 1;
        Scheduler.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout yuansLayout = AdSdkCoordinator.this.getAdLayout("yuans");
                FrameLayout plaqueLayout = AdSdkCoordinator.this.getAdLayout("plaque");
                if (yuansLayout != null && yuansLayout.getChildCount() > 0 || plaqueLayout != null && plaqueLayout.getChildCount() > 0) {
                    AdSdkCoordinator.this.hideBanner();
                } else {
                    FrameLayout bannerLayout = AdSdkCoordinator.this.getAdLayout("banner");
                    if (bannerLayout != null) {
                        switch(AdSdkCoordinator.this.layoutMode) {
                        // Restores the width saved by hideBanner, or bannerWidth when none was
                        // saved, and resets the sentinel to -3 so the next hide saves a fresh
                        // width. The height -2 is WRAP_CONTENT.
                        case 1: {
                            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams)bannerLayout.getLayoutParams();
                            LogUtil.debug("ad-manager", "showBanner bannerLayout bannerW=" + AdSdkCoordinator.this.bannerWidth + " w=" + rl.width + " bannerWidth=" + AdSdkCoordinator.this.savedBannerWidth);
                            rl.height = -2;
                            rl.width = AdSdkCoordinator.this.savedBannerWidth == -3 ? AdSdkCoordinator.this.bannerWidth : AdSdkCoordinator.this.savedBannerWidth;
                            AdSdkCoordinator.this.savedBannerWidth = -3;
                            bannerLayout.setLayoutParams(rl);
                            break;
                        }
                        // Mode 2 restores the size the same way and has no break, so it also makes
                        // the container VISIBLE.
                        case 2: {
                            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams)bannerLayout.getLayoutParams();
                            rl.height = -2;
                            rl.width = AdSdkCoordinator.this.savedBannerWidth == -3 ? AdSdkCoordinator.this.bannerWidth : AdSdkCoordinator.this.savedBannerWidth;
                            AdSdkCoordinator.this.savedBannerWidth = -3;
                            bannerLayout.setLayoutParams(rl);
                        }
                        default:
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        });
    }

    /**
     * Shows the msg container (mode 1 resizes it to MATCH_PARENT instead), then hides the banner
     * when the msg container holds a view and the banner is shown, so the two do not show
     * together.
     */
    public void showMsgAd() {
        final String positionName = "msg";
        Scheduler.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout layout = AdSdkCoordinator.this.getAdLayout(positionName);
                if (layout != null) {
                    if (AdSdkCoordinator.this.layoutMode != 1) {
                        layout.setVisibility(View.VISIBLE);
                        layout.requestLayout();
                    } else {
                        ViewGroup.LayoutParams rl = layout.getLayoutParams();
                        rl.height = -1;
                        rl.width = -1;
                        layout.setLayoutParams(rl);
                    }

                    if (layout.getChildCount() > 0 && AdSdkCoordinator.this.getBannerState() == 1) {
                        AdSdkCoordinator.this.hideBanner();
                    }
                }

            }
        });
    }

    /**
     * Creates the named class by reflection and invokes its getInstance method; every exception is
     * printed. The return in finally makes the result {0, 0} in every case.
     */
    public int[] showOpenOrInstallDialog() {
        int[] ret = new int[]{0, 0};

        try {
            Class<?> cls = Class.forName("com.libAD.ADAgents.GDTShowOpenOrInstallAppDialog");
            cls.getDeclaredMethod("getInstance").invoke(cls.newInstance());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    public void activityOnCreate(Activity activity) {
    }

    /**
     * Forwards destroy to every adapter and drops this activity's container map, so a later
     * getAdLayout for a new activity builds fresh containers.
     */
    public void activityOnDestroy(Activity activity) {
        Iterator<BaseAdapter> iterator = this.adapters.iterator();

        while(iterator.hasNext()) {
            BaseAdapter adapter = iterator.next();
            if (adapter != null) {
                adapter.onDestroy();
            }
        }

        String key = "" + activity.hashCode();
        if (this.layoutsByActivity.containsKey(key)) {
            this.layoutsByActivity.remove(key);
        }

    }

    public void activityOnPause(Activity activity) {
        Iterator<BaseAdapter> iterator = this.adapters.iterator();

        while(iterator.hasNext()) {
            BaseAdapter adapter = iterator.next();
            if (adapter != null) {
                adapter.onPause();
            }
        }

    }

    public void activityOnResume(Activity activity) {
        LogUtil.debug("ad-manager", "activityOnResume   ------------   ");
        Iterator<BaseAdapter> iterator = this.adapters.iterator();

        while(iterator.hasNext()) {
            BaseAdapter adapter = iterator.next();
            if (adapter != null) {
                adapter.onResume();
            }
        }

    }

    /**
     * Stores the application, reads the adapter names from assets and loads the adapters, which is
     * why this must run before the other lifecycle calls reach any adapter.
     */
    public void applicationAttachBaseContext(Application application, Context base) {
        this.application = application;
        this.loadAdapterNames();
        this.loadAdapters();

        // The inner loop reuses i and leaves it at the adapter count, so the outer loop ends after
        // one pass and each adapter receives the call once.
        for(int i = 0; i < this.adapters.size(); ++i) {
            int adNum = this.adapters.size();
            if (adNum > 0) {
                for(i = 0; i < adNum; ++i) {
                    this.adapters.get(i).applicationAttachBaseContext(application, base);
                }
            }
        }

    }

    public void applicationOnCreate(Application application) {
        this.application = application;
        if (adapters.size() > 0) {
            for(int i = 0; i < adapters.size(); ++i) {
                adapters.get(i).applicationOnCreate(application);
            }
        }
    }

    /**
     * Resolves the registered param from JSON, merging values when the map is large enough, and
     * posts closeAdInternal to the UI thread; unknown ids are ignored.
     */
    public void closeAD(String param) {
        final HashMap<String, String> adParamMap = JsonMapUtil.parseJsonToMap(param);
        final AdParam adParam = this.resolveAdParam(adParamMap);
        if (adParam != null) {
            synchronized(this) {
                Scheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        AdSdkCoordinator.this.closeAdInternal(adParam);
                    }
                });
            }
        }

    }

    public Application getApplication() {
        return this.application;
    }

    /**
     * Places an ad view in the container for the position; nothing happens when no container is
     * available, for example when there is no current activity.
     */
    public void addViewToLayout(View layoutInstance, final String positionName) {
        FrameLayout layout = this.getAdLayout(positionName);
        if (layout != null) {
            // Icon and miniVideo share one container and accumulate views; every other position is
            // cleared so it holds a single ad.
            if (!"icon".equals(positionName) && !"miniVideo".equals(positionName)) {
                layout.removeAllViews();
            }

            if (!"banner".equals(positionName) && !"natBanner".equals(positionName)) {
                if ("splash".equals(positionName) || "natSplash".equals(positionName)) {
                    // Swallow clicks so they do not reach views below the splash
                    layoutInstance.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    });
                }
            } else {
                // Banner views without layout params get full width, wrapped height and centered
                // gravity. Params of another class make the cast fail, and that exception is
                // logged.
                try {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layoutInstance.getLayoutParams();
                    if (lp == null) {
                        lp = new FrameLayout.LayoutParams(-1, -2);
                        lp.gravity = Gravity.CENTER;
                    }

                    layoutInstance.setLayoutParams(lp);
                } catch (Exception e) {
                    LogUtil.info("为什么", e.getMessage());
                }
            }

            // When the view already has a parent, that parent is added instead, so the view keeps
            // its wrapper.
            if (layoutInstance.getParent() != null) {
                layout.addView((View)layoutInstance.getParent());
            } else {
                layout.addView(layoutInstance);
            }
        }

    }

    /**
     * Lists the asset folder named by the "wbADFiles" mapping and, for each .xml file, records the
     * text of its first adaptername element, skipping duplicates. An I/O or parse error stops the
     * scan and keeps the names found so far.
     */
    void loadAdapterNames() {
        adapterClassNames.clear();

        try {
            String adFolder = AssetMappingConfig.instance().lookup("wbADFiles");
            String[] adFiles = this.application.getAssets().list(adFolder);
            if (adFiles == null || adFiles.length <= 0) {
                return;
            }

            for(String fileName : adFiles) {
                if (fileName.endsWith(".xml")) {
                    InputStream inputStream = this.application.getAssets().open(adFolder + "/" + fileName);
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Entity references are left unexpanded while the asset XML is parsed.
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc;
                    try {
                        doc = builder.parse(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    Element root = doc.getDocumentElement();
                    if (root != null) {
                        NodeList adNodeList = root.getElementsByTagName("adaptername");
                        Element element = (Element)adNodeList.item(0);
                        if (element != null && !adapterClassNames.contains(element.getTextContent())) {
                            adapterClassNames.add(element.getTextContent());
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports a bid result for the registered param without merging the JSON values into it.
     */
    public void setAdShown(String param, boolean result) {
        HashMap<String, String> adMap = JsonMapUtil.parseJsonToMap(param);
        AdParam adParam = this.resolveAdParamUpdate(adMap, false);
        if (adParam != null) {
            if (result) {
                adParam.onBidSuccess();
            } else {
                adParam.onBidFail();
            }
        }

    }

    /**
     * Posts the matching adapter's checkAD for the registered param to the UI thread; unknown ids
     * or agents are only logged.
     */
    public void checkAd(String param) {
        HashMap<String, String> adMap = JsonMapUtil.parseJsonToMap(param);
        final AdParam adParam = this.resolveAdParam(adMap);
        if (adParam != null) {
            synchronized(this) {
                Scheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        String platform = adParam.getAgent();
                        BaseAdapter adapter = AdSdkCoordinator.this.findAdapterByName(platform);
                        if (adapter != null) {
                            adapter.checkAD(adParam);
                        } else {
                            LogUtil.debug("ad-manager", "closeAD  not find this platform : " + platform);
                        }

                    }
                });
            }
        }

    }

    /**
     * Merges the given values into the registered param and closes it by the same routing as
     * openAd: msg, yuans and native types with cached data go to NativeDispatchProxy, and other
     * ads go to the adapter for the agent.
     */
    public void closeAdInternal(AdParam param) {
        LogUtil.debug("ad-manager", "closeAD   adParam = " + param);
        AdParam dstParam = this.findAdParamById(param.getId());
        if (dstParam != null) {
            dstParam.updateFrom(param);
            String platform = dstParam.getAgent();
            BaseAdapter adapter = this.findAdapterByName(platform);
            LogUtil.debug("ad-manager", "closeAD   platform : " + platform + "  positionName = " + param.getPositionName() + " type = " + param.getType() + " openType = " + param.getOpenType());
            if (dstParam.getType().equalsIgnoreCase("msg") || TextUtils.equals(dstParam.getType(), "yuans") || isNativeShown(dstParam.getType()) && this.getNativeDataFor(param) != null) {
                NativeDispatchProxy.getInstance().closeNativeAdById(dstParam.getId());
            } else if (adapter != null) {
                adapter.closeAD(dstParam);
            } else {
                LogUtil.debug("ad-manager", "closeAD  not find this platform : " + platform);
            }

        }
    }

    /**
     * True only for natSplash, natBanner and natPlaque, the native types routed to the dispatcher
     * when cached data exists.
     */
    private static boolean isNativeShown(String type) {
        return TextUtils.equals("natSplash", type) || TextUtils.equals("natBanner", type) || TextUtils.equals("natPlaque", type);
    }

    public boolean hasAdCache(AdParam param) {
        return this.getNativeDataFor(param) != null;
    }

    public void clearAdCache(String positionName) {
        NativeDispatchProxy.getInstance().closeNativeAd(positionName);
    }

    public void clearAdCacheForPosition(String positionName) {
        this.clearAdCache(positionName);
    }

    /**
     * Resolves the registered param and calls its onCreate, then on the UI thread asks its adapter
     * to clear the timed-out ad and trims the registry. Any Throwable from the adapter is caught
     * and logged as a warning.
     */
    public void clearTimeOutAd(String adParam) {
        HashMap<String, String> adMap = JsonMapUtil.parseJsonToMap(adParam);
        final AdParam param = this.resolveAdParam(adMap);
        if (param != null) {
            param.onCreate();
        } else {
            return;
        }

        final BaseAdapter adapter = this.findAdapterByName(param.getAgent());
        if (adapter != null) {
            Scheduler.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        adapter.clearTimeOutAd(param);
                        AdSdkCoordinator.this.trimExpiredAds();
                    } catch (Throwable e) {
                        LogUtil.warn("ad-manager", " 请实现 clearTimeOutAd 接口，否则会导致内存泄露");
                    }

                }
            });
        }

    }

    /**
     * Builds an AdInfo whose addView routes views into this coordinator's containers by ad type.
     * Icon and minivideo ads call tryShow on their param first.
     */
    public AdInfo createAdInfo(final AdParam param) {
        return new AdInfo() {
            public void addView(View view, String adType) {
                if (param != null && (param.getType().equals("icon") || param.getType().equals("minivideo") || param.getOpenType().equals("icon"))) {
                    param.tryShow();
                }

                AdSdkCoordinator.getSharedInstance().addViewToLayout(view, adType);
            }

            public Activity getActivity() {
                return AdSdkCoordinator.this.getCurrentActivity();
            }
        };
    }

    /**
     * Negative ids always give null without touching the map.
     */
    public AdParam findAdParamById(int id) {
        return id < 0 ? null : this.adParams.get(id);
    }

    public AdParam findAdParamByJson(String adParamJson) {
        if (TextUtils.isEmpty(adParamJson)) {
            return null;
        } else {
            HashMap<String, String> paramMap = JsonMapUtil.parseJsonToMap(adParamJson);
            return this.resolveAdParam(paramMap);
        }
    }

    /**
     * Returns the first adapter whose name matches the agent ignoring case, or null when none
     * does; null entries are skipped.
     */
    public BaseAdapter findAdapterByName(String agent) {
        Iterator<BaseAdapter> iterator = this.adapters.iterator();

        BaseAdapter adapter;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            adapter = iterator.next();
        } while(adapter == null || !adapter.getName().equalsIgnoreCase(agent));

        return adapter;
    }

    /**
     * Prefers the activity held by CoreManager and falls back to ADManager's when it is null.
     */
    public Activity getCurrentActivity() {
        Activity activity = CoreManager.getInstance2().getActivity();
        if (activity == null) {
            activity = ADManager.getInstance().getActivity();
        }

        return activity;
    }

    /**
     * Returns the container for a position in the current activity and creates containers on first
     * use. Banner and icon positions give null unless the activity implements IInApp. On the first
     * call for an activity, the shared loading, icon, banner, msg and splash containers are added
     * in that order, so later ones draw above earlier ones.
     */
    public FrameLayout getAdLayout(String positionName) {
        Activity currentActivity = this.getCurrentActivity();
        if (currentActivity == null) {
            return null;
        } else if ((positionName.equals("banner") || positionName.equals("icon")) && !(currentActivity instanceof IInApp)) {
            return null;
        } else {
            String activityKey = "" + currentActivity.hashCode();
            FrameLayout rl = null;
            HashMap<String, FrameLayout> viewList = this.layoutsByActivity.get(activityKey);
            if (viewList != null) {
                if (viewList.containsKey(positionName)) {
                    return viewList.get(positionName);
                }
            } else {
                viewList = new HashMap();
                rl = new FrameLayout(currentActivity);
                rl.setTag("loading");
                currentActivity.addContentView(rl, new FrameLayout.LayoutParams(-1, -1));
                viewList.put("loading", rl);
                FrameLayout icon = new FrameLayout(currentActivity);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(-1, -1);
                iconParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                icon.setTag("icon");
                currentActivity.addContentView(icon, iconParams);
                viewList.put("icon", icon);
                viewList.put("miniVideo", icon);
                rl = new FrameLayout(currentActivity);
                rl.setTag("banner");
                WindowManager wm = (WindowManager)currentActivity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int w = metrics.widthPixels;
                int h = metrics.heightPixels;
                // Make w the shorter and h the longer side
                if (w >= h) {
                    int tmpW = w;
                    w = h;
                    h = tmpW;
                }

                // Near-square screens (short over long side above 0.8) or splash orientation 0 get
                // a banner three fifths of the longer side wide. For example, 1800x2000 gives 0.9
                // and bannerWidth 1200; 1080x1920 gives 0.5625, so unless the orientation is 0 the
                // width is -1 (MATCH_PARENT).
                if ((float)w / (float)h > 0.8 || SplashConfig.getInstance().getOrientation() == 0) {
                    this.bannerWidth = h * 3 / 5;
                } else {
                    this.bannerWidth = -1;
                }

                LogUtil.debug("ad-manager", "create bannerLayout bannerW=" + this.bannerWidth + " -- h=" + metrics.heightPixels);
                FrameLayout.LayoutParams rlb = new FrameLayout.LayoutParams(this.bannerWidth, -2);
                rlb.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                currentActivity.addContentView(rl, rlb);
                viewList.put("banner", rl);
                viewList.put("natBanner", rl);
                rl = new FrameLayout(currentActivity);
                FrameLayout.LayoutParams rlm = new FrameLayout.LayoutParams(-1, -1);
                rl.setTag("msg");
                currentActivity.addContentView(rl, rlm);
                viewList.put("msg", rl);
                viewList.put("yuans", rl);
                rl = new FrameLayout(currentActivity);
                FrameLayout.LayoutParams rls = new FrameLayout.LayoutParams(-1, -1);
                rl.setTag("splash");
                currentActivity.addContentView(rl, rls);
                viewList.put("splash", rl);
                viewList.put("natSplash", rl);
                this.layoutsByActivity.put(activityKey, viewList);
                if (viewList.get(positionName) != null) {
                    return viewList.get(positionName);
                }
            }

            // Any other position name gets its own full-screen container, added above the existing
            // ones and cached under that name for this activity.
            rl = new FrameLayout(currentActivity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            rl.setTag(positionName);
            currentActivity.addContentView(rl, layoutParams);
            viewList.put(positionName, rl);
            this.layoutsByActivity.put(activityKey, viewList);
            return rl;
        }
    }
}
