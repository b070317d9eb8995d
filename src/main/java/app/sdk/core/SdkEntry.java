/*
 * Static entry point that relays Application and Activity lifecycle events to CoreManager and a
 * set of feature managers. The host calls the methods in a set order:
 * applicationAttachBaseContext2 first (installs multidex and fetches the manager singletons), then
 * applicationOnCreate2 (loads the activity list and registers lifecycle callbacks), then initSdk
 * with its options. Activity events are dropped until initSdk has run, except a resumed activity,
 * which is stored and replayed afterwards. Any manager field can stay null if its lookup threw, so
 * each dispatch checks for null first.
 */
package app.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.brilavan.ad.common.ADManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.ProcessUtil;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.extensions.ExtentionManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.push.PHManager;
import com.brilavan.rs.RSManager;
import com.brilavan.social.SocialManager;
import com.brilavan.tj.TJManager;
import com.brilavan.track.TrackManager;

import app.oaid.mapping.AssetMappingConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkEntry {
    /**
     * Each flag lets its entry method run only once per process; initialized also gates the
     * activity callbacks.
     */
    private static boolean onCreateCalled; private static boolean baseContextAttached; private static boolean initialized;
    /**
     * The list stays null if the asset has no "list" key or fails to parse, and then every
     * activity passes the check.
     */
    private static JSONArray activityWhitelist; private static ADManager adManager;
    private static TrackManager trackManager; private static TJManager tjManager;
    private static PHManager pushManager; private static PayManagerImpl payManager;
    private static SocialManager socialManager; private static ExtentionManager extensionManager;
    /**
     * sdkConfig is written by initSdk and read later by initDeferred; pendingActivity holds an
     * activity resumed before initSdk ran.
     */
    private static ReportOptions sdkConfig; private static Activity pendingActivity;

    /**
     * Each lookup has its own try, so a Throwable from one manager, even an Error such as a
     * missing class, leaves only that field null. Only attach calls this, so without that call
     * every manager stays null and only CoreManager receives events.
     */
    private static void initManagers() {
        try { adManager = ADManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
        try { trackManager = TrackManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
        try { tjManager = TJManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
        try { pushManager = PHManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
        try { payManager = PayManagerImpl.getPayManager(); } catch (Throwable t) { t.printStackTrace(); }
        try { socialManager = SocialManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
        try { extensionManager = ExtentionManager.getInstance(); } catch (Throwable t) { t.printStackTrace(); }
    }

    // Returns false when the activity name matches an entry of the loaded list.
    private static boolean isActivityAllowed(String name) {
        LogUtil.d("aaasss", "checkActivityName  name : " + name);
        // An empty name or a missing list skips the loop and the method returns true.
        if (!TextUtils.isEmpty(name) && activityWhitelist != null) {
            for (int i = 0; i < activityWhitelist.length(); i++) {
                try {
                    // Both sides are lowercased and matched in either direction: name
                    // "ui.SplashActivity" against entry "splash" gives
                    // "ui.splashactivity".contains("splash"), so the method returns false.
                    name = name.toLowerCase();
                    String prefix = activityWhitelist.getString(i).toLowerCase();
                    // Empty entries are skipped because contains("") is true for every name and
                    // would exclude everything.
                    if (!TextUtils.isEmpty(prefix)) {
                        if (name.contains(prefix) || prefix.contains(name)) {
                            LogUtil.d("aaasss", "checkActivityName  name : " + name);
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    // An unreadable entry is logged and the loop goes on to the next one.
                    e.printStackTrace();
                }
            }
        }
        LogUtil.d("aaasss", "checkActivityName  name : " + name);
        return true;
    }

    public static void applicationAttachBaseContext2(Application app, Context base) {
        if (baseContextAttached) return;
        baseContextAttached = true;
        // Multidex goes in before any manager class is touched, so classes in secondary dex files
        // can load.
        MultiDex.install(base);
        // CoreManager gets the attach event before any feature manager.
        CoreManager.getInstance2().applicationAttachBaseContext(app, base);
        initManagers();
        if (adManager != null) adManager.applicationAttachBaseContext(app, base);
        // The track, tj and push managers and the stage 0 launch report only run in the main
        // process. Ad, pay and extension managers run either way.
        if (ProcessUtil.isMainProcess(app)) {
            if (trackManager != null) trackManager.applicationAttachBaseContext(app, base);
            if (tjManager != null) tjManager.applicationAttachBaseContext(app, base);
            if (pushManager != null) pushManager.applicationAttachBaseContext(app, base);
            // Stage 0 marks attach; onCreate reports stage 1, again only in the main process.
            DnReporter.reportLaunchStage(0);
        }
        if (payManager != null) payManager.applicationAttachBaseContext(app, base);
        if (extensionManager != null) extensionManager.applicationAttachBaseContext(app);
    }

    public static void applicationOnCreate2(Application app) {
        if (onCreateCalled) return;
        onCreateCalled = true;
        LogUtil.i("aaasss", "applicationOnCreate  1  " + app);
        CoreManager.getInstance2().applicationOnCreate(app);
        if (adManager != null) adManager.applicationOnCreate(app);
        // Push is outside this check here, unlike in attach, so it receives onCreate in every
        // process.
        if (ProcessUtil.isMainProcess(app)) {
            if (trackManager != null) trackManager.applicationOnCreate(app);
            if (tjManager != null) tjManager.applicationOnCreate(app);
            DnReporter.reportLaunchStage(1);
        }
        if (pushManager != null) pushManager.applicationOnCreate(app);
        if (payManager != null) payManager.applicationOnCreate(app);
        if (extensionManager != null) extensionManager.applicationOnCreate(app);
        // Failures from RSManager here are swallowed without logging.
        try { RSManager.getInstance().applicationOnCreate(app); } catch (Throwable t) { }
        // The list is loaded before the callbacks are registered, so the first activity event is
        // already filtered by it.
        loadActivityWhitelist(app);
        // Only created, resumed, paused and destroyed are forwarded; the other callbacks do
        // nothing.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) { onActivityCreated2(a); }
            @Override public void onActivityStarted(@NonNull Activity a) { }
            @Override public void onActivityResumed(@NonNull Activity a) { onActivityResumed2(a); }
            @Override public void onActivityPaused(@NonNull Activity a) { onActivityPaused2(a); }
            @Override public void onActivityStopped(@NonNull Activity a) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) { }
            @Override public void onActivityDestroyed(@NonNull Activity a) { onActivityDestroyed2(a); }
        });
    }

    // Runs when the RSManager listener reports completion, or directly if RSManager fails.
    private static void initDeferred(Context ctx) {
        CoreManager.getInstance2().setUpdateFlag(true);
        initUmeng(ctx);
        // Track init also needs the stored options to be enabled, while tj init runs whenever the
        // manager exists.
        if (sdkConfig != null && sdkConfig.isEnabled() && trackManager != null) trackManager.init();
        if (tjManager != null) tjManager.init(ctx);
    }

    private static void initUmeng(Context ctx) {
        LogUtil.d("dnsdk", "initUmeng");
        UmengNative.init();
    }

    private static void loadActivityWhitelist(Context ctx) {
        // A parse failure is caught and leaves the list as it was.
        String json = AssetMappingConfig.readAsset("wb/actwhitelist.json", ctx);
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("list")) activityWhitelist = obj.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void initSdk(final Context ctx, @NonNull ReportOptions config) {
        if (initialized) return;
        // The options are stored before the flag is set so that initDeferred, which may run during
        // this call, can read them.
        sdkConfig = config;
        initialized = true;
        if (config != null) com.brilavan.core.common.log.Logger.getInstance().setEnabled(config.isReportOnce());
        CoreManager.getInstance2().setLogEnabled(config.isReportOnce());
        // CoreManager gets the waiting activity before its own init runs.
        if (pendingActivity != null) CoreManager.getInstance2().setActivity(pendingActivity);
        CoreManager.getInstance2().init();
        if (adManager != null) adManager.init();
        try {
            // The listener is set before init() so a finish reported during init still runs
            // initDeferred; if either call throws, initDeferred runs at once instead.
            RSManager.getInstance().setResultListener(new RSManager.ResultListener() {
                @Override public void onFinish() { initDeferred(ctx); }
            });
            RSManager.getInstance().init();
        } catch (Throwable t) { initDeferred(ctx); }
        if (pushManager != null) pushManager.init();
        if (socialManager != null) socialManager.init();
        if (extensionManager != null) extensionManager.init();
        // The replay comes after every manager's init so each gets created then resumed; the field
        // is cleared so it replays only once.
        if (pendingActivity != null) {
            onActivityCreated2(pendingActivity);
            onActivityResumed2(pendingActivity);
            pendingActivity = null;
        }
    }

    public static void onActivityCreated2(Activity act) {
        // Ignored before initSdk, for null, and for activities whose name matches the loaded list.
        if (!initialized || act == null || !isActivityAllowed(act.getLocalClassName())) return;
        CoreManager.getInstance2().activityOnCreate(act);
        if (adManager != null) adManager.activityOnCreate(act);
        if (trackManager != null) trackManager.activityOnCreate(act);
        if (tjManager != null) tjManager.activityOnCreate(act);
        if (pushManager != null) pushManager.activityOnCreate(act);
        if (payManager != null) payManager.activityOnCreate(act);
        if (socialManager != null) socialManager.activityOnCreate(act);
        if (extensionManager != null) extensionManager.activityOnCreate(act);
    }

    public static void onActivityDestroyed2(Activity act) {
        if (!initialized || act == null || !isActivityAllowed(act.getLocalClassName())) return;
        // Only the ad manager is told about destroyed activities.
        if (adManager != null) adManager.activityOnDestory(act);
    }

    public static void onActivityStarted2(Activity act) { }

    public static void onActivityResumed2(Activity act) {
        // Before initSdk the activity is kept and replayed once initialization is done.
        if (!initialized) { pendingActivity = act; return; }
        if (!initialized || act == null || !isActivityAllowed(act.getLocalClassName())) return;
        CoreManager.getInstance2().activityOnResume(act);
        if (adManager != null) adManager.activityOnResume(act);
        if (trackManager != null) trackManager.activityOnResume(act);
        if (tjManager != null) tjManager.activityOnResume(act);
        if (pushManager != null) pushManager.activityOnResume(act);
        if (payManager != null) payManager.activityOnResume(act);
        if (socialManager != null) socialManager.activityOnResume(act);
        if (extensionManager != null) extensionManager.activityOnResume(act);
    }

    public static void onActivityPaused2(Activity act) {
        if (!initialized || act == null || !isActivityAllowed(act.getLocalClassName())) return;
        CoreManager.getInstance2().activityOnPause(act);
        if (adManager != null) adManager.activityOnPause(act);
        if (trackManager != null) trackManager.activityOnPause(act);
        if (tjManager != null) tjManager.activityOnPause(act);
        if (pushManager != null) pushManager.activityOnPause(act);
        if (payManager != null) payManager.activityOnPause(act);
        if (socialManager != null) socialManager.activityOnPause(act);
        if (extensionManager != null) extensionManager.activityOnPause(act);
    }

    public static void onActivityStopped2(Activity act) { }

    public static void onActivityRestarted(Activity act) { }

    /**
     * Nothing here checks initialized or the activity list; the host must call this itself because
     * the lifecycle callbacks do not carry results.
     */
    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        if (payManager != null) payManager.activityOnActivityResult(act, requestCode, resultCode, data);
        if (pushManager != null) pushManager.activityOnActivityResult(act, requestCode, resultCode, data);
    }

    /**
     * Only the pay manager receives new intents, and it gets the intent without the activity.
     */
    public static void onActivityNewIntent(Activity act, Intent intent) {
        if (payManager != null) payManager.activityOnNewIntent(intent);
    }
}
