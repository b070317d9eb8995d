package com.brilavan.tj.dnstatistics.tracking;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.tj.dnstatistics.storage.EventStore;
import com.brilavan.tj.dnstatistics.network.PreferenceStore;

import java.util.Timer;
import java.util.TimerTask;

public class ReportTimer {
    private static ReportTimer instance;

    /**
     * Lazy singleton without synchronization; it is meant to be used from a single thread.
     */
    public static ReportTimer getInstance() {
        if (instance == null) {
            instance = new ReportTimer();
        }
        return instance;
    }

    private ReportTimer() {
        if (timer == null) {
            timer = new Timer();
        }
    }

    private Timer timer;

    public void startTimer() {
        // The first run and the period both use the stored interval; after stopTimer, calling this
        // throws because the timer is null.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.info("tj-dnstatistics", "timer start check.");
                EventStore.getInstance().uploadEvents();
            }
        }, PreferenceStore.getInstance().getReportGap() * 1000, PreferenceStore.getInstance().getReportGap() * 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
