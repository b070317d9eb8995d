package com.brilavan.core.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * Process check for SdkEntry.
 */
public class ProcessUtil {
    /**
     * True in the main process, whose name is the package name. When the name cannot be found,
     * the process is taken as the main one.
     */
    public static boolean isMainProcess(Application app) {
        String name = null;
        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        }
        // On older devices, or when no name came back, the name is found among running processes
        // by this pid.
        if (TextUtils.isEmpty(name)) {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        // An unknown name counts as main. A secondary process is named like "pkg:name", so it
        // fails the equality.
        return TextUtils.isEmpty(name) || TextUtils.equals(name, app.getPackageName());
    }
}
