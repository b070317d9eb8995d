package com.brilavan.ad.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A call-to-action button inside a ring of "ripple" colour.
 */
public class DYButtonView extends FrameLayout {
    private final TextView buttonView;

    public DYButtonView(Context context) {
        this(context, null);
    }

    public DYButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ring width is 4dp truncated to pixels, e.g. 12 px at density 3 or 5 px at density 1.5.
        int ring = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(ring, ring, ring, ring);
        buttonView = new TextView(context);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTextColor(Color.WHITE);
        buttonView.setBackgroundColor(Color.rgb(230, 81, 0));
        // The button fills the frame inside the padding, so the frame's own background shows only
        // as the ring.
        addView(buttonView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextView getButtonView() {
        return buttonView;
    }

    public void setButtonColor(int color) {
        buttonView.setBackgroundColor(color);
    }

    /**
     * Colours the frame itself, which shows only in the ring around the button.
     */
    public void setRipplesColor(int color) {
        setBackgroundColor(color);
    }
}
