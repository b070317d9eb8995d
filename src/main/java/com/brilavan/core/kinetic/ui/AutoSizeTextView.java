package com.brilavan.core.kinetic.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text size shrinks, from its size but at most mMaxTextSize down to
 * mMinTextSize (px), until the text fits the width less mMargin on each side.
 */
public class AutoSizeTextView extends TextView {
    /**
     * 0 leaves the starting size uncapped.
     */
    private int mMaxTextSize;
    /**
     * Shrinking stops here, so very long text may still overflow.
     */
    private int mMinTextSize;
    private int mMargin;

    public AutoSizeTextView(Context context) {
        super(context);
    }

    public void setmMaxTextSize(int px) {
        mMaxTextSize = px;
    }

    public void setmMinTextSize(int px) {
        mMinTextSize = px;
    }

    public void setmMargin(int px) {
        mMargin = px;
    }

    private void refitText(int width) {
        // For example, width 720, padding 16 + 16 and margin 20 leave 720 - 32 - 40 = 648 px.
        int avail = width - getPaddingLeft() - getPaddingRight() - 2 * mMargin;
        // Before layout the width is 0, so the fit waits for onSizeChanged.
        if (avail <= 0 || getText() == null) {
            return;
        }
        float size = getTextSize();
        if (mMaxTextSize > 0 && size > mMaxTextSize) {
            size = mMaxTextSize;
        }
        // Measures with a copy, so the paint the view draws with keeps its size.
        Paint paint = new Paint(getPaint());
        String text = getText().toString();
        paint.setTextSize(size);
        // The size only ever shrinks, 1 px per step: 40 to 30 takes at most 10 measurements. Each
        // pass starts from the current size, so shorter text keeps the reduced size unless
        // setTextSize raises it first.
        while (size > mMinTextSize && paint.measureText(text) > avail) {
            size -= 1;
            paint.setTextSize(size);
        }
        // setTextSize triggers a new layout; it is skipped when nothing changed.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects the fit.
        if (w != oldw) {
            refitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(getWidth());
    }
}
