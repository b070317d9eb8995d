/*
 * A process-wide singleton that links the app's activity lifecycle to the native SDK layer and
 * holds the ad and MM channel configs that other code reads. The application hooks come first:
 * attachBaseContext stores the Application, and onCreate restores the agreement flag. Then init()
 * starts the native side once and seeds configs from the on-disk prefs XML. Later native results
 * arrive through dispatchResult, which reparses configs and informs each ResultListener.
 * whenMmReady callbacks wait in a queue until an MM config exists, and setBuyChannel persists the
 * attribution channel and passes it to every BuyChannelListener.
 */
package app.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;
import com.qq.e.base.IOutApp;
import com.qq.e.base.IStart;
import com.brilavan.core.common.download.Downloader;
import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.ADNative;
import com.brilavan.core.kinetic.jni.CashNative;
import com.brilavan.core.kinetic.jni.CoreNative;
import com.brilavan.core.kinetic.jni.InviteNative;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.jni.NativeInit;
import com.brilavan.core.kinetic.jni.NetCashNative;
import com.brilavan.core.kinetic.jni.PvpNative;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.core.kinetic.web.WebDialog;
import com.brilavan.core.kinetic.web.WebPageManager;

import app.boot.AppInitializer;
import app.sdk.ui.AgreementDialog;
import app.sdk.ui.SdkUiManager;
import app.sdk.config.AdConfig;
import app.sdk.config.MmChannelConfig;
import app.splash.config.SplashConfig;
import app.sdk.config.XyxConfig;
import app.oaid.mapping.AssetMappingConfig;
import brilavan.sdk.config.ClientConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CoreManager extends SingletonBase {
    /**
     * Returns the object SingletonBase holds for this class, cast to CoreManager; all the state
     * below lives on that one object.
     */
    public static CoreManager getInstance2() {
        return (CoreManager) CoreManager.getInstance(CoreManager.class);
    }

    public boolean isSdkReady() { return sdkReady; }
    public boolean isUserAgreed() { return userAgreed; }
    public void showAgreementDialog() { AgreementDialog.show(getActivity()); }
    /**
     * Sets the in-memory flag and persists it under sdk_user_agreed, which applicationOnCreate
     * reads back on the next launch.
     */
    public void setUserAgreed() { this.userAgreed = true; PrefsUtil.putBoolean("sdk_user_agreed", true); }
    public void openLatestActivity() { openWebPage(MmChnlManager.getValueForKey("activity"), "最新活动"); }
    public void openWebPage(String url, String title) { if (getActivity() != null) WebPageManager.getInstance().showPage(getActivity(), url, title, ""); }
    /**
     * Builds and shows the dialog on the UI thread. Its giveReward and jumpTo events are forwarded
     * with their parameter to the native reward and jump handlers, and any other flag is ignored.
     */
    public void openWebDialog(final String title, final String url) {
        if (getActivity() != null) {
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog wd = new WebDialog(CoreManager.this.getActivity(), url, title);
                    wd.setCallback(new WebDialog.Callback() {
                        @Override
                        public void onClose(WebDialog wd) { }
                        @Override
                        public void onEvent(String flag, String param) {
                            if (flag.equals("giveReward")) { CoreNative.nativeRewardFunc(param); }
                            else if (flag.equals("jumpTo")) { CoreNative.nativeJumpFunc(param); }
                        }
                    });
                    wd.show();
                }
            });
        }
    }
    public void openFeedback(String uid) {
        // The idfa field is sent empty. The whole query string is encoded with EncodeUtil and
        // passed as the single value parameter of the feedback page URL.
        String urlData = "appid=" + Utils.get_appid() + "&pid=" + Utils.get_prjid() + "&loginid=" + uid + "&androidid=" + Utils.get_androidid() + "&channel=" + Utils.getChannel() + "&version=" + Utils.get_app_ver() + "&idfa=&lsn=" + Utils.get_lsn();
        LogUtil.verbose("CoreManager", "url data->" + urlData);
        String url = "https://pro.service.example/feedback/questionFeedback.html?value=" + EncodeUtil.encode(urlData);
        LogUtil.verbose("CoreManager", "url ->" + url);
        openWebPage(url, "【用户反馈】");
    }
    public void openWebView(String url) { if (getActivity() != null) { WebPageManager.getInstance().showUrl(getActivity(), url); } }
    /**
     * dataStr is a JSON object, possibly written with single quotes, whose keys and values are
     * handed to Utils.jumpToAppStore. The browser is used instead when dataStr is empty, there is
     * no activity, parsing throws, or the store jump returns false. For example, {'a':'b'} becomes
     * {"a":"b"} and the map {a=b}.
     */
    public void openUrlOrStore(String url, String dataStr) {
        if (!TextUtils.isEmpty(dataStr) && getActivity() != null) {
            try {
                // Single quotes are turned into double quotes so org.json gets strict JSON; any
                // apostrophe inside a value is changed too.
                dataStr = dataStr.replace("'", "\"");
                JSONObject jo = new JSONObject(dataStr);
                Iterator k = jo.keys();
                HashMap<String, String> data = new HashMap();
                while (k.hasNext()) {
                    String key = (String)k.next();
                    data.put(key, jo.getString(key));
                }
                if (!Utils.jumpToAppStore(getActivity(), data)) { openBrowser(url); }
                // Returning here means the openBrowser call below runs only when dataStr is
                // unusable or parsing threw.
                return;
            } catch (Exception e) { e.printStackTrace(); }
        }
        openBrowser(url);
    }
    public void openHeadline() { openWebPage(MmChnlManager.getValueForKey("headline"), "最新公告"); }
    public void showFloatWindow() { SdkUiManager.getInstance().showFloatWindow(getActivity(), SplashConfig.getInstance().getCompanyIndex()); }
    public void openBonusRank() {
        // Unlike the other pages, this passes getContext(), which falls back to the Application
        // when the current activity is missing, destroyed or finishing.
        WebPageManager.getInstance().showPage(getContext(), MmChnlManager.getValueForKey("bonus"), "【最新排名】", "Bonus");
    }
    /**
     * Fires an ACTION_VIEW intent for the URL from the current or last activity; nothing happens
     * when neither is set.
     */
    public void openBrowser(String url) {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getActivity().startActivity(intent);
        }
    }
    public void showTipDialog() { SdkUiManager.getInstance().showTipDialog(getActivity(), SplashConfig.getInstance().getCompanyIndex()); }
    public void reportUserData(String userdata) { CoreNative.reportUserData(userdata); }
    /**
     * Only activities implementing IBase become currentActivity. Every activity becomes
     * lastActivity, which getActivity falls back to.
     */
    public void setActivity(Activity act) {
        if (act instanceof IBase) {
            currentActivity = act;
        }
        lastActivity = act;
    }
    public void setAutoMmc(boolean auto) { autoMmc = auto; }
    /**
     * Persists the buy channel and its second value, marks the channel as resolved, reports it
     * when BC is enabled, refreshes native configs for a real channel, and notifies each listener.
     * An empty argument leaves its stored value untouched, so an earlier value survives a later
     * call that passes an empty field.
     */
    public void setBuyChannel(String channel, String act, int closeStatus) {
        LogUtil.debug("core-manager", "setBuyChannel   channel :" + channel + "  , flag = " + closeStatus);
        String storedChannel = PrefsUtil.getString("buy_channel_key", "");
        // The MM wait timeout is armed only when a channel first arrives: nothing was stored yet
        // and the new channel is non-empty.
        if (TextUtils.isEmpty(storedChannel) && !TextUtils.isEmpty(channel)) {
            scheduleMmcTimeout();
        }

        if (!TextUtils.isEmpty(channel)) PrefsUtil.putString("buy_channel_key", channel);
        if (!TextUtils.isEmpty(act)) PrefsUtil.putString("buy_channel_key_2", act);
        // The buy channel is resolved now, "notMatch" included: the track rule fetch waits on this.
        PrefsUtil.putInt("wb_channel_got", 1);

        LogUtil.debug("core-manager", "setBuyChannel   channel :" + channel + "  , isBC = " + SplashConfig.getInstance().isBcEnabled());
        if (SplashConfig.getInstance().isBcEnabled()) {
            HashMap<String, String> ext = new HashMap();
            ext.put("pid", Utils.get_prjid());
            ext.put("buy_id", Utils.getBuyChannel());
            ext.put("buy_act", Utils.getBuyChannel2());
            // error_flag carries closeStatus only when the stored channel is the notMatch
            // placeholder, as written by setDefaultBuyChannel(key).
            if (TextUtils.equals(PrefsUtil.getString("buy_channel_key", ""), "notMatch")) {
                ext.put("error_flag", "" + closeStatus);
            }
            // storedChannel was read before this call wrote anything, so sdk_b_ch marks the first
            // channel stored on this install and sdk_b_ch1 marks any later call.
            UmengNative.event(TextUtils.isEmpty(storedChannel) ? "sdk_b_ch" : "sdk_b_ch1", ext);
        }

        // Native MM data and ad config are refetched only for a real channel; an empty value or
        // the notMatch placeholder skips them.
        String finalCh = PrefsUtil.getString("buy_channel_key", "");
        if (!TextUtils.isEmpty(finalCh) && !TextUtils.equals(finalCh, "notMatch")) {
            CoreNative.forceUpdateMMData();
            ADNative.forceUpdateADCfg();
        }

        for (BuyChannelListener listener : this.buyChannelListeners) {
            if (listener != null) {
                // Listeners get the stored values, with act as the default for either key that was
                // never written.
                listener.onBuyChannelChanged(PrefsUtil.getString("buy_channel_key", act), PrefsUtil.getString("buy_channel_key_2", act));
            }
        }
    }
    public void setCashCallback(CashNative.CashResponseCallback callback) { CashNative.setCashResponseCallback(callback); }
    /**
     * Falls back to notMatch for both values when Utils reports no normal buy ID. key becomes
     * closeStatus and so the error_flag of the report.
     */
    public void setDefaultBuyChannel(int key) { if (TextUtils.isEmpty(Utils.getNormalBuyID())) { setBuyChannel("notMatch", "notMatch", key); } }
    public void setHbCallback(CoreNative.HBResponseCallback callback) { CoreNative.setHbResponseCallBack(callback); }
    public void setInviteCallback(InviteNative.InviteResponseCallback callback) { InviteNative.setInviteResponseCallback(callback); }
    public void setLogEnabled(boolean enable) { logEnabled = enable; }
    public void setNetCashCallback(NetCashNative.NetCashResponseCallback callback) { NetCashNative.setNetCashResponseCallback(callback); }
    public void setGameConfigCallback(CoreNative.GameConfigResponseCallback callback) { CoreNative.setOnNewConfigFectched(callback); }
    public void setPvpCallback(PvpNative.PvpResponseCallback callback) { PvpNative.setPvpResponseCallback(callback); }
    /**
     * An IStart activity runs handleStart and reports launch stage 2; otherwise an IBase activity
     * reports stage 3. DnReporter drops any stage not above the last one, so 3 after 2 is sent but
     * 2 after 3 is not. Utils.get_oaid is called for every created activity, and its result is
     * discarded.
     */
    public void activityOnCreate(Activity activity) {
        if (activity instanceof IBase) {
            currentActivity = activity;
        }
        lastActivity = activity;
        if (activity instanceof IStart) {
            handleStart();
            DnReporter.reportLaunchStage(2);
        } else if (activity instanceof IBase) {
            DnReporter.reportLaunchStage(3);
        }
        Utils.get_oaid();
        LogUtil.debug("core-manager", "activityOnCreate ");
    }
    public void activityOnPause(Activity activity) {
        // The native active flag is cleared on any pause, but only once init has run.
        if (initialized) {
            CoreNative.nativeSetActive(0);
            LogUtil.debug("core-manager", "nativeSetActive :" + 0);
        }
    }
    public void activityOnResume(Activity activity) {
        LogUtil.debug("core-manager", "activityOnResume :" + activity.getLocalClassName());
        lastActivity = activity;
        if (activity instanceof IBase) {
            currentActivity = activity;
            // Native is marked active for IBase activities that are not IOutApp, or that also
            // implement IInApp; IInApp wins even when IOutApp is present.
            if (!(activity instanceof IOutApp) || (activity instanceof IInApp)) {
                if (initialized) {
                    CoreNative.nativeSetActive(1);
                    LogUtil.debug("core-manager", "nativeSetActive :" + 1);
                }
            }
            // An update prompt stored by setPendingUpdateParams is shown on the next IBase resume
            // and then dropped, so it appears at most once.
            if (this.pendingUpdateParams != null) {
                CoreNative.showUpdate(this.pendingUpdateParams);
                this.pendingUpdateParams = null;
            }
        }
    }

    /**
     * Must run before applicationOnCreate and init. It stores the Application that readPrefsValue
     * and getContext use, and gives Utils its context before the splash config loads.
     */
    public void applicationAttachBaseContext(Application app, Context base) {
        this.application = app;
        Utils.setContext(this.application);
        SplashConfig.getInstance().loadConfig(app);
    }

    public void applicationOnCreate(Application app) {
        // The agreement is restored from prefs before AppInitializer runs, so isUserAgreed
        // reflects the stored choice from this point on.
        userAgreed = PrefsUtil.getBoolean("sdk_user_agreed", false);
        AppInitializer.getInstance().init(app);
    }

    /**
     * Seeds configs from values cached in VigamePrefs.xml at init time; an absent or empty entry
     * leaves that config as it was. Listeners already registered are told SUCCESS for each ad or
     * MM config now present, and a present MM config releases the whenMmReady queue.
     */
    void loadConfigs() {
        String cfg = readPrefsValue("ConfigAD2");
        if (cfg != null && cfg.length() > 0) {
            adConfig = AdConfig.parse(cfg);
        }
        cfg = readPrefsValue("XYXCfg");
        if (cfg != null && cfg.length() > 0) {
            // The XYX config is parsed into the existing object and, unlike ad and MM, is not
            // announced to listeners.
            xyxConfig.parse(cfg);
        }
        cfg = readPrefsValue("MMChnl");
        if (cfg != null && cfg.length() > 0) {
            mmChannelConfig = MmChannelConfig.parse(cfg);
        }
        for (ResultListener r : resultListeners) {
            if (adConfig != null) {
                r.onStatus(ChannelType.CTYPE_AD, ResultCode.SUCCESS);
            }
            if (mmChannelConfig != null) {
                r.onStatus(ChannelType.CTYPE_MM, ResultCode.SUCCESS);
            }
        }
        if (mmChannelConfig != null) {
            notifyResults(1);
        }
    }

    /**
     * Reads the text of the first element named key under the root of files/VigamePrefs.xml. It
     * returns null when the file is missing or unparsable, the element is absent, or any other
     * exception occurs, and loadConfigs treats that the same as an empty value.
     */
    private String readPrefsValue(String key) {
        String path = application.getFilesDir()
                .getAbsolutePath() + File.separator + "VigamePrefs.xml";
        File file = new File(path);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file); // 将档xml文件读取内存
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.parse(fileInputStream);
            Element root = document.getDocumentElement();
            NodeList nodes = root.getElementsByTagName(key);
            Element element = (Element) nodes.item(0);
            if (element != null) {
                return element.getTextContent();
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the stream on every path, including the early return
            // with a value.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
    public void setUserDataCallback(CoreNative.ResponseUserDataCallBack callback) {CoreNative.setResponseUserDataCallBack(callback);}
    public void setUpdateFlag(boolean updateFlag) {this.updateFlag = updateFlag;}
    public void setUpdateCallback(CoreNative.UpdateCallback callback) {
        CoreNative.setUpdateCallBack(callback);
    }

    public interface BuyChannelListener {
        void onBuyChannelChanged(String channel, String channelAct);
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    public interface ResultListener {
        void onStatus(ChannelType type, ResultCode result);
    }

    /**
     * Final and parsed in place, unlike adConfig and mmChannelConfig, which are replaced by newly
     * parsed objects and stay null until one is loaded.
     */
    private final XyxConfig xyxConfig = new XyxConfig();
    private Application application = null;
    private Activity currentActivity = null;
    private Activity lastActivity = null;
    /**
     * Set once by init and never reset. It gates nativeSetActive, handleStart and repeated init
     * calls.
     */
    private boolean initialized = false;
    /**
     * Keeps nativeInitNetMMC to at most one run per process.
     */
    private boolean netMmcInited = false;
    private boolean userAgreed = false;
    /**
     * Set by handleStart when a start activity appears before init, so that init starts net MM
     * itself.
     */
    private boolean autoMmc = false;
    private boolean sdkReady = false;
    private ArrayList<ResultListener> resultListeners  = new ArrayList();
    private AdConfig adConfig = null;
    private MmChannelConfig mmChannelConfig = null;
    private HashMap<String, String> pendingUpdateParams = null;
    private boolean updateFlag = false;
    private Vector<BuyChannelListener> buyChannelListeners = new Vector();
    /**
     * Callbacks from whenMmReady that are waiting for the MM config. notifyResults(1) flushes
     * them, while 0 and -1 only inform them.
     */
    private Vector<ResultCallback> pendingCallbacks = new Vector();
    private boolean logEnabled = true;
    /**
     * Calls each queued callback with result and swallows any Throwable, so one failing callback
     * cannot stop the rest. Only result 1 (MM config available) empties the queue. Result 0 (MM
     * fetch failed) and -1 (the 4 s timeout) leave the callbacks queued, so one callback can hear
     * -1 or 0 and later 1.
     */
    private void notifyResults(int result) {
        for (ResultCallback cb : pendingCallbacks) {
            if (cb != null) {
                try {
                    cb.onResult(result);
                } catch (Throwable th) {
                }
            }
        }
        if (result == 1) {
            pendingCallbacks.clear();
        }
    }

    /**
     * AD config
     * **/
    public void updateAdConfig() {
        CoreNative.nativeUpdateADCfg();
    }


    /**
     * filter
     * **/
    public String filterWord(String text) {
        return CoreNative.nativeWordFilter(text);
    }

    /**
     * Starts the native net MM fetch once. If a buy channel is already known, it also arms the
     * timeout, as setBuyChannel does when a channel first arrives.
     */
    private void initNetMmc() {
        if (!netMmcInited) {
            netMmcInited = true;
            CoreNative.nativeInitNetMMC();
            String buyChannelId = Utils.getBuyChannel();
            if (!TextUtils.isEmpty(buyChannelId)) {
                scheduleMmcTimeout();
            }
        }
    }
    private void scheduleMmcTimeout() {
        LogUtil.debug("core-manager", "timeoutMMCChange ");
        // After 4000 ms, each callback still waiting gets -1 and stays queued; if the config
        // arrived first, the queue is already empty and this does nothing.
        Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyResults(-1);
            }
        }, 4000L);
    }
    /**
     * util
     * **/
    public Activity getActivity() {
        // Prefers the current IBase activity, then the last activity of any kind; both can be null
        // before the first activity is seen.
        return currentActivity != null ? currentActivity : getLastActivity();
    }
    public Application getApplication() {return application;}
    public void updateWordFilter() {
        CoreNative.nativeWordFilterUpdate();
    }

    /**
     * Later calls return at once. initialized is set before the native steps, so an exception
     * inside the try is swallowed, no second attempt follows, and loadConfigs and the delayed buy
     * channel still run.
     */
    public void init() {
        if (initialized) return;
        LogUtil.debug("core-manager", "init");

        // isGoogleChannel is a substring test, so any channel name containing google must get
        // agreement through the dialog instead.
        if (!isGoogleChannel()) this.setUserAgreed(); //非谷歌自动历史同意

        initialized = true;
        try {
            ClientConfigLoader.getInstance();
            if (SplashConfig.getInstance().isSdkEnabled()) {
                try {
                    // The library name comes through the asset mapping, and the init key strips
                    // the lib prefix and .so suffix, so libfoo.so gives foo. A name lacking either
                    // part is used whole.
                    String libName = AssetMappingConfig.instance().lookup("libvigame.so");
                    String key;
                    if (libName.startsWith("lib") && libName.endsWith(".so")) {
                        key = libName.substring(3);
                        key = key.substring(0, key.length() - 3);
                    } else {
                        key = libName;
                    }
                    LogUtil.debug("core-manager", "so key:" + key);
                    NativeInit.init(key);
                } catch (Exception ex) {
                }
            }
            CoreNative.init();
            // Native logging is on if setLogEnabled left logEnabled true, which is the default, or
            // if the DNSDK-NATIVE tag is loggable at DEBUG.
            boolean currentLogEnabled = this.logEnabled || Log.isLoggable("DNSDK-NATIVE", Log.DEBUG);
            CoreNative.setLogFlag(currentLogEnabled ? 1 : 0);
            LogUtil.debug("core-manager", "init   ,autoMMC : " + autoMmc);
            sdkReady = true;
            // Picks up a handleStart call that came before init.
            if (autoMmc) {
                initNetMmc();
            }
        } catch (Exception e) {
        }
        loadConfigs();
        Utils.delaySetBuyChannel();
    }

    /**
     * Entry point for native fetch results; type and result are ordinals of ChannelType and
     * ResultCode. On SUCCESS the matching config is reread from native and replaced when
     * non-empty. MM success flushes whenMmReady callbacks with 1, while an MM expiry, network or
     * connection failure informs them with 0. Every listener then gets the decoded pair, so (0, 0)
     * becomes CTYPE_MM, SUCCESS.
     */
    public void dispatchResult(int type, int result) {
        LogUtil.debug("core-manager", "callBackResult  type = " + type + " , result = " + result);
        if (result == ResultCode.SUCCESS.ordinal()) {
            if (type == ChannelType.CTYPE_AD.ordinal()) {
                String adCfg = CoreNative.nativeGetADCfg();
                if (!TextUtils.isEmpty(adCfg)) {
                    adConfig = AdConfig.parse(adCfg);
                }
            } else if (type == ChannelType.CTYPE_XYX.ordinal()) {
                xyxConfig.parse(CoreNative.nativeGetXYXCfg());
            } else if (type == ChannelType.CTYPE_MM.ordinal()) {
                String mmCfg = CoreNative.nativeGetMMChl();
                if (!TextUtils.isEmpty(mmCfg)) {
                    mmChannelConfig = MmChannelConfig.parse(mmCfg);
                }
                // The queue is released even when the native MM string was empty and
                // mmChannelConfig stayed null.
                notifyResults(1);
            }
        } else {
            if (type == ChannelType.CTYPE_MM.ordinal()
                    && ((result == ResultCode.FAIL_EXPIRES.ordinal() || result == ResultCode.FAIL_NET.ordinal()
                    || result == ResultCode.FAIL_CONNECT_ERROR.ordinal()))) {
                notifyResults(0);
            }
        }

        for (ResultListener r : resultListeners) {
            // type and result must be valid ordinals; values()[...] does no range check and throws
            // otherwise.
            r.onStatus(ChannelType.values()[type], ResultCode.values()[result]);
        }
    }

    /**
     * Queues the URL with the Downloader for the current or last activity, showing a notification
     * and installing automatically.
     */
    public void downloadApp(String url) {
        Downloader downloader = Downloader.getInstance(getActivity());
        Downloader.Request req = new Downloader.Request(url);
        req.setShowNotification(true);
        req.setAutoInstall(true);
        downloader.enqueue(req);
    }

    public void bindGameSystem(String token, String accountId, String nick, String avatar, String roleId, int level) {
        CoreNative.gameSystemBind(token, accountId, nick, avatar, roleId, level);
    }

    public void loginGameSystem(int result, String message, String userId, String roleId, String roleName, int level, int type, int changeServId, int flag, String servId, String platTag, String verifyToken, String accToken) {
        CoreNative.gameSystemLogin(result, message, userId, roleId, roleName, level, type, changeServId, flag, servId, platTag, verifyToken, accToken);
    }

    public void reportGameSystem(int reportType, String servId, int platId, int gameId, int version, String time, String openId, String extra) {
        CoreNative.gameSystemReport(reportType, servId, platId, gameId, version, time, openId, extra);
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }
    public String getConfigValue(String key) {
        return CoreNative.nativeGetConfigValue(key);
    }
    public Context getContext() {
        Activity activity = currentActivity;
        // Falls back to the Application when there is no IBase activity or it is destroyed or
        // finishing; before attachBaseContext the Application is still null.
        return (activity == null || activity.isDestroyed() || activity.isFinishing()) ? application : activity;
    }
    public Activity getLastActivity() {
        return lastActivity;
    }
    public MmChannelConfig getMmChannelConfig() {
        return mmChannelConfig;
    }
    //用户数据获取
    public void fetchUserData() {CoreNative.getReportUserData();}

    public boolean isUpdateFlag() { return this.updateFlag; }

    public void getGameParam(int type) {
        CoreNative.nativeGetGameParam(type);
    }

    /**
     * If init has run, net MM starts now; otherwise autoMmc makes init start it. Either way it
     * runs at most once.
     */
    public void handleStart() {
        if (initialized) {
            initNetMmc();
        } else {
            this.setAutoMmc(true);
        }
    }

    public boolean isGoogleChannel() {
        String channel = Utils.getChannel();
        // A null or empty channel counts as not google.
        if (TextUtils.isEmpty(channel)) return false;
        return channel.contains("google");
    }
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null listeners are ignored, and the same listener can be added more than once. If a channel
     * is already stored it is replayed at once, so a listener added late still sees the current
     * value.
     */
    public void addBuyChannelListener(BuyChannelListener listener) {
        if (listener != null) {
            this.buyChannelListeners.add(listener);
            if (!TextUtils.isEmpty(PrefsUtil.getString("buy_channel_key", ""))) {
                listener.onBuyChannelChanged(PrefsUtil.getString("buy_channel_key", ""), PrefsUtil.getString("buy_channel_key_2", ""));
            }
        }
    }

    /**
     * Held until the next IBase activity resume, where activityOnResume passes it to
     * CoreNative.showUpdate.
     */
    public void setPendingUpdateParams(HashMap<String, String> map){
        this.pendingUpdateParams = map;
    }
    /**
     * Replays SUCCESS for any ad or MM config already loaded so a late listener does not miss it;
     * XYX state is not replayed.
     */
    public void addResultListener(ResultListener listener) {
        resultListeners.add(listener);
        if (adConfig != null) {
            listener.onStatus(ChannelType.CTYPE_AD, ResultCode.SUCCESS);
        }
        if (mmChannelConfig != null) {
            listener.onStatus(ChannelType.CTYPE_MM, ResultCode.SUCCESS);
        }
    }
    /**
     * Calls back with 1 at once, on the caller's thread, when an MM config is loaded. Otherwise
     * the callback is queued for notifyResults, which may deliver 0 or -1 before the final 1.
     */
    public void whenMmReady(ResultCallback callback) {
        if (mmChannelConfig != null) {
            callback.onResult(1);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
