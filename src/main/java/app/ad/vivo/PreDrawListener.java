/*
 * Runs the deferred binding on the first pre-draw of the holder's view. It passes the stored click
 * views and layout params to the agent, together with the request and data reached through the
 * callback's listener.
 */
package app.ad.vivo;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.List;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final NativeDataCallback callback;
    final View view;
    final List clickViews;
    final FrameLayout.LayoutParams layoutParams;

    PreDrawListener(NativeDataCallback nativeDataCallback, View view, List clickViews, FrameLayout.LayoutParams layoutParams) {
        this.callback = nativeDataCallback;
        this.view = view;
        this.clickViews = clickViews;
        this.layoutParams = layoutParams;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first, so the binding runs only on the first pre-draw even if binding triggers
        // more draws.
        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        // Binding needs the view to be attached to a parent. If it is not, nothing is bound and
        // the open failure is reported.
        if (this.view.getParent() != null) {
            this.callback.listener.agent.bindNativeView((ViewGroup) this.view, this.clickViews, this.callback.listener.adParam, this.layoutParams, this.callback.nativeAdData);
        } else {
            try {
                throw new Exception("ViewGroup 必须添加到展示窗口中");
            } catch (Exception e) {
                this.callback.listener.adParam.reportOpenFail("-10", e.getMessage(), "", "");
            }
        }
        // Returning false cancels the current draw pass, so one frame is skipped after the binding
        // or the failure report.
        return false;
    }
}
