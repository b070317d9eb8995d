package com.brilavan.core.kinetic.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;

import app.sdk.core.CoreManager;

/**
 * Opens web pages (activity, headline, bonus rank, feedback, plain URLs) in a WebDialog.
 */
public class WebPageManager extends SingletonBase {
    public static WebPageManager getInstance() {
        return (WebPageManager) SingletonBase.getInstance(WebPageManager.class);
    }

    /**
     * A context that is not an Activity falls back to the SDK's current activity; tag only labels
     * the page in the log.
     */
    public void showPage(Context context, String url, String title, String tag) {
        // A null context also falls back, since null is no instance of Activity.
        Activity activity = context instanceof Activity ? (Activity) context : CoreManager.getInstance2().getActivity();
        LogUtil.d("WebPageManager", "showPage " + tag + " " + url);
        // Without an activity or a URL, nothing is shown and nothing is reported.
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // A new dialog on every call, so two calls show two stacked dialogs.
        new WebDialog(activity, url, title).show();
    }

    public void showUrl(Activity activity, String url) {
        // Empty title and tag.
        showPage(activity, url, "", "");
    }
}
