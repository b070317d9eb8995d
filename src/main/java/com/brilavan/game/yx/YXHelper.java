/*
 * Singleton that holds the current Activity weakly and opens a debug screen by reflection. It maps
 * a class name through AssetMappingConfig, creates that class and calls a one-argument method,
 * passing the Activity.
 */
package com.brilavan.game.yx;

import android.app.Activity;
import android.text.TextUtils;

import com.brilavan.core.common.utils.LogUtil;

import app.oaid.mapping.AssetMappingConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class YXHelper {
    private static YXHelper instance;
    /**
     * Weak, so this singleton does not keep a finished Activity alive. showDebugDialog reads it
     * outside its try block, so setActivity must be called first. The Activity passed on may be
     * null if it has already been collected.
     */
    private WeakReference<Activity> activityRef;

    private YXHelper() {

    }

    public static YXHelper getInstance() {
        synchronized (YXHelper.class) {
            if (instance == null) {
                instance = new YXHelper();
            }
            return instance;
        }
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void showDebugDialog() {
         Activity act = activityRef.get();
        try {
            LogUtil.d("YXHelper", "yx debugDialog");
            final String SdkDebug_Class = AssetMappingConfig.instance().lookup("com.libLocalScreen.LocalScreen");
            Class<?> clazz = Class.forName(SdkDebug_Class);
            Object ins = clazz.newInstance();
            Class[] classs = { Activity.class };
            Object[] objects = { act };
            // The method name also comes from the mapping, falling back to test when the lookup
            // returns null or an empty string.
            String methodName = AssetMappingConfig.instance().findSectionValue("com.libLocalScreen.LocalScreen", "test");
            if (TextUtils.isEmpty(methodName)) {
                methodName = "test";
            }
            // getMethod finds only public methods whose single parameter type is exactly Activity.
            // Any failure in lookup, creation or invocation is logged and ignored.
            Method method = clazz.getMethod(methodName, classs);
            method.invoke(ins, objects);
        } catch (Exception e) {
            LogUtil.e("YXHelper", "yx debugDialog error", e);
        }

    }
}
