package com.brilavan.example;

import app.splash.config.SplashConfig;

import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.tj.dnstatistics.config.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example game under Robolectric (the host) and prints what the SDK logged while it
 * started: `mvn -q test -Dtest=ExampleStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleStart {
    @Test
    public void start() {
        // The statistics backup address is a fixed IP: this run points the setting at this machine.
        ServerUrls.backupReportUrl = "http://127.0.0.1:6401/v3/postSdkData";
        // setup() drives create, start, resume and visible, so SDK init in
        // ExampleActivity.onCreate runs here.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Runs main-looper tasks that are already due, so their log lines are in ShadowLog before
        // it is read.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("DNSDK-")) {
                // Only DNSDK- tags are printed, with the six-character prefix cut off, so
                // "DNSDK-ad" prints as "ad".
                System.out.println(item.tag.substring(6) + ": " + item.msg);
            }
        }
        SplashConfig config = SplashConfig.getInstance();
        System.out.println("config: ConfigVigame.xml loaded, company index " + config.getCompanyIndex()
                + ", age limit " + config.getAgeLimit());
        System.out.println("pay: default pay type " + PayManagerImpl.getPayManager().getDefaultPayType());
    }
}
