// Stand-in for the vivo ad SDK (an ad service, not rebuilt): the one plain placeholder ad every format shows.
package com.vivo.mobilead.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A solid view labelled "AD" with a close mark. Shown is reported when it is attached to a window,
 * clicked when the label is clicked, closed when the mark is clicked. SDK answers come on the main
 * thread, as the SDK's do.
 */
public final class StandInAd {
    /** Time a reward video plays before it counts as watched to its end. */
    public static final long VIDEO_MILLIS = 5000;
    /** Time a splash stays before it times over. */
    public static final long SPLASH_MILLIS = 5000;

    private static Handler handler;

    private StandInAd() {
    }

    public static void post(Runnable r) {
        postDelayed(r, 0);
    }

    public static void postDelayed(Runnable r, long delay) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(r, delay);
    }

    public static void cancel(Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    /** Fills root with the label and the close mark; any callback may be null. */
    public static void fill(ViewGroup root, final Runnable onShow, final Runnable onClick, final Runnable onClose) {
        Context context = root.getContext();
        root.setBackgroundColor(Color.rgb(33, 99, 180));
        TextView label = new TextView(context);
        label.setText("AD");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTag("ad");
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) onClick.run();
            }
        });
        root.addView(label, new FrameLayout.LayoutParams(-1, -1));
        RelativeLayout closeContainer = new RelativeLayout(context);
        closeContainer.setContentDescription("closeContainer");
        TextView close = new TextView(context);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setTag("close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClose != null) onClose.run();
            }
        });
        closeContainer.addView(close, new RelativeLayout.LayoutParams(-2, -2));
        root.addView(closeContainer, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        onAttached(root, onShow);
    }

    public static FrameLayout create(Context context, Runnable onShow, Runnable onClick, Runnable onClose) {
        FrameLayout root = new FrameLayout(context);
        fill(root, onShow, onClick, onClose);
        return root;
    }

    /** Runs r once, the first time view is attached to a window. */
    public static void onAttached(final View view, final Runnable r) {
        if (r == null) return;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                view.removeOnAttachStateChangeListener(this);
                r.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Shows view over the activity, full screen, or at x, y when size is given. */
    public static void showOver(Activity activity, View view, int x, int y, int size) {
        FrameLayout.LayoutParams lp;
        if (size > 0) {
            lp = new FrameLayout.LayoutParams(size, size);
            lp.leftMargin = x;
            lp.topMargin = y;
        } else {
            lp = new FrameLayout.LayoutParams(-1, -1);
        }
        activity.addContentView(view, lp);
    }

    public static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
