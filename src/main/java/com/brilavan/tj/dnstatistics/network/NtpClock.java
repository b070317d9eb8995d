package com.brilavan.tj.dnstatistics.network;

import android.os.SystemClock;

import com.brilavan.core.common.utils.LogUtil;

import java.util.Date;

/**
 * NtpClock: provides the current time, corrected by the offset from an NTP server once one has answered
 * NTP: Network Time Protocol
 */
public class NtpClock {

    private static NtpClock instance;

    /**
     * A syncedElapsed of 0 means no server has answered yet; getCurrentDate relies on that.
     */
    private volatile long syncedTime;
    private volatile long syncedElapsed;

    private String[] ntpServers = new String[]{
            "ntp1.aliyun.com",            // Alibaba
            "ntp.ntsc.ac.cn",  //Chinese National Time and Frequency Center
            "time.google.com",
            "time.windows.com",
            "time.nist.gov",
            "time.apple.com",
            "time1.cloud.tencent.com",     //Tencent Cloud
            "time2.apple.com",
            "time2.google.com",
            "3.asia.pool.ntp.org",          // Asian NTP pool
    };
    public boolean synced = false;

    public static NtpClock getInstance() {
        if (instance == null) {
            instance = new NtpClock();
        }
        return instance;
    }

    public void syncTime() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NtpClient client = new NtpClient();
                for (String ntp : ntpServers) {
                    // Servers are tried in order until the first answers. The timeout is 30 s
                    // each, so a full failure can take minutes and leaves the clock unsynced.
                    if (client.requestTime(ntp, 30000)) {
                        LogUtil.d("tj-dnstatistics", " DNTimeUtils NTP time: " + (client.getNtpTime() + SystemClock.elapsedRealtime() - client.getUptimeAtSync()) / 1000);
                        // The correction is anchored to the monotonic clock at sync time;
                        // syncedElapsed is written last, so a reader that sees it sees syncedTime.
                        syncedTime = System.currentTimeMillis() + client.getClockOffset();
                        syncedElapsed = SystemClock.elapsedRealtime();
                        synced = true;
                        break;
                    }
                }
            }
        });
    }

    public Date getCurrentDate() {
        long elapsed = SystemClock.elapsedRealtime();
        if (0 == syncedElapsed) {
            // Before sync the two elapsedRealtime reads cancel out, so this is effectively the
            // device clock.
            return new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsed);
        }
        // After sync the time advances by monotonic time only. For example, synced at elapsed 5000
        // with time 1000000, elapsed 8000 gives 1003000.
        return new Date(elapsed - syncedElapsed + syncedTime);
    }

    /**
     * Time since boot, for calculating the interval between reporting data
     * @return elapsed realtime in milliseconds
     */
    public long getElapsedRealtime(){
        return SystemClock.elapsedRealtime();
    }

}
