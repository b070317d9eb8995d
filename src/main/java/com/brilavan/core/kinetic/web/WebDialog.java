package com.brilavan.core.kinetic.web;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;

/**
 * A full-screen dialog with a title bar and a WebView. The page reaches the Callback through the
 * JavaScript object {@link #JS_NAME}: {@code vigame.onEvent(flag, param)} and {@code vigame.close()}.
 */
public class WebDialog extends Dialog {
    /**
     * The page calls vigame.*, so renaming this breaks every page that uses the bridge.
     */
    public static final String JS_NAME = "vigame";

    /**
     * Both methods are called on the main thread.
     */
    public interface Callback {
        void onClose(WebDialog dialog);

        void onEvent(String flag, String param);
    }

    private final String url;
    private Callback callback;
    private WebView webView;

    public WebDialog(Activity activity, String url, String title) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(0xff3a7bd5);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtil.dip2px(activity, 10);
        bar.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setText(title == null ? "" : title);
        // Width 0 with weight 1: the title takes all the space the close button leaves.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(18);
        closeView.setText("关闭");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(closeView);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(activity);
        // JavaScript must be on for the vigame bridge to work; pages also get DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // From API 17, the page reaches only methods marked @JavascriptInterface.
        webView.addJavascriptInterface(new PageBridge(), JS_NAME);
        // Height 0 with weight 1: the WebView fills everything below the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // Runs on every dismissal: close button, vigame.close() or back key.
                if (callback != null) {
                    callback.onClose(WebDialog.this);
                }
                // The WebView is destroyed here, so a dismissed dialog must not be shown again;
                // build a new one instead.
                webView.destroy();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void show() {
        super.show();
        // Loading waits for show, so a dialog built but never shown loads nothing.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * The page's events arrive on a WebView thread and are handed on on the main thread.
     */
    class PageBridge {
        /**
         * Called on a WebView thread, not the main one.
         */
        @JavascriptInterface
        public void onEvent(final String flag, final String param) {
            LogUtil.d("WebDialog", "onEvent " + flag + " " + param);
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is read when the runnable runs. An event with a null flag is
                    // dropped; param may be null.
                    if (callback != null && flag != null) {
                        callback.onEvent(flag, param);
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dismiss fires the dismiss listener, so onClose follows.
                    dismiss();
                }
            });
        }
    }
}
