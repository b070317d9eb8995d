package com.brilavan.track;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.tj.TJManager;

import app.sdk.core.CoreManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns one TrackStrategy per type (-1 launch, 0 reyun, 1 headline, 2 gdt), is their listener, and
 * feeds them what the SDK reports: shown ads, level and other events, payments and the time the
 * game is in the foreground.
 */
public class TrackManager extends SingletonBase implements TrackStrategy.TrackListener {
    private static final String TAG = "track-manager";
    /**
     * A concurrent map: init fills it under the lock, while event, pay and the lifecycle callbacks
     * iterate it without one.
     */
    final Map<Integer, TrackStrategy> strategies = new ConcurrentHashMap<>();

    public static TrackManager getInstance() {
        return (TrackManager) TrackManager.getInstance(TrackManager.class);
    }

    public void applicationAttachBaseContext(Application application, Context base) {
    }

    public void applicationOnCreate(Application application) {
    }

    /**
     * Creates and starts the strategies once; a second call does nothing. Only the launch strategy
     * (-1) takes the launch config: parsing it replaces a strategy's rules.
     */
    public synchronized void init() {
        // A non-empty map means init has already run. Clearing the map lets init run again.
        if (!strategies.isEmpty()) {
            return;
        }
        // Four strategies, types -1 to 2. Each gets its listener before init, so any callback made
        // during init already has a listener.
        for (int type = -1; type <= 2; type++) {
            TrackStrategy strategy = new TrackStrategy(type);
            strategy.setListener(this);
            strategy.init();
            if (type == -1) {
                strategy.checkActiveFlag();
            }
            // Added only after init, so every stored strategy has been initialised.
            strategies.put(type, strategy);
        }
    }

    public void activityOnCreate(Activity activity) {
    }

    public void activityOnResume(Activity activity) {
        // Every strategy times the foreground; activityOnPause stops them all.
        for (TrackStrategy strategy : strategies.values()) {
            strategy.startTiming();
        }
    }

    public void activityOnPause(Activity activity) {
        for (TrackStrategy strategy : strategies.values()) {
            strategy.stopTiming();
        }
    }

    /**
     * A shown ad ("dnwx_ad") counts toward the ad rules, "sdk_start|finish|fail_level_N" toward the
     * level rules, any other event toward the custom rules. Each strategy gets its own copy of the
     * map, since the strategies add their parameters to it. The event then goes on to the
     * statistics, which rename the ad events by type and position.
     */
    public void event(String event, HashMap<String, String> map) {
        for (TrackStrategy strategy : strategies.values()) {
            // A null map stays null for every strategy. Otherwise each strategy gets a fresh copy,
            // so what one adds never reaches the next.
            HashMap<String, String> copy = map == null ? null : new HashMap<>(map);
            if ("dnwx_ad".equals(event)) {
                strategy.onAdReport(copy);
            } else if (event.startsWith("sdk_start_level_") || event.startsWith("sdk_finish_level_")
                    || event.startsWith("sdk_fail_level_")) {
                strategy.checkLevel(event);
            } else {
                strategy.checkCustomEvent(event, copy);
            }
        }
        // The caller's own map goes on, not a copy, and only after every strategy has seen the
        // event.
        TJManager.getInstance().event(CoreManager.getInstance2().getContext(), event, map);
    }

    /**
     * A payment adds to the arpu sum the same way ad revenue does: the sum holds ecpm values, so
     * one unit of money is 1000 of it. The arpu rules are then checked.
     */
    public void pay(float price, int payId, int payType) {
        // For example, 6.5 gives 6500 and 0.01 gives 10. Rounding keeps float error from dropping
        // a unit.
        int value = Math.round(price * 1000);
        LogUtil.d(TAG, "pay  price = " + price + " , payId = " + payId + " , payType = " + payType);
        for (Map.Entry<Integer, TrackStrategy> entry : strategies.entrySet()) {
            int type = entry.getKey();
            // Type 0 gives reyun_total_arpu. Other types give track_type_N_total_arpu, e.g.
            // track_type_-1_total_arpu or track_type_2_total_arpu.
            String key = (type == 0 ? "reyun_" : "track_type_" + type + "_") + "total_arpu";
            // The stored total is updated before the rules are checked.
            PrefsUtil.putInt(key, PrefsUtil.getInt(key, 0) + value);
            HashMap<String, String> map = new HashMap<>();
            // The rules see only this payment's value, as a string such as "6500", not the running
            // total.
            map.put("ecpm", String.valueOf(value));
            entry.getValue().checkArpuEvents(map);
        }
    }

    /**
     * The native core's active flag: which types may report launch (see TrackStrategy).
     */
    public int getActiveFlag() {
        return Utils.getAFlag();
    }

    @Override
    public void onEvent(String event, int type, Map<String, String> map) {
        // Listener callbacks are only logged here.
        LogUtil.i(TAG, "onEvent  event = " + event + " , type = " + type + " , map = " + map);
    }

    @Override
    public void onConfigLoaded(int type) {
        LogUtil.i(TAG, "onConfigLoaded  type = " + type);
    }
}
