package com.brilavan.ad.nat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The animated frame drawn around some native ads. It is decoration, never a click view.
 */
public class GifBorderView extends ImageView {
    /**
     * Used when the border is built in code.
     */
    public GifBorderView(Context context) {
        super(context);
    }

    /**
     * Used when the border is inflated from a layout.
     */
    public GifBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
