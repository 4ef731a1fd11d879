/*
 * A text view that reports each size change to at most one listener, after the superclass has
 * handled the change. The setter replaces any earlier listener, and null turns reporting off.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelpView extends TextView {

    /**
     * Receives the new and old width and height in the same order onSizeChanged gets them.
     */
    public static interface OnSizeChangedListener {
        void sizeChanged(int w, int h, int oldw, int oldh);
    }

    public HelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpView(Context context) {
        super(context);
    }

    private OnSizeChangedListener onSizeChangedListener;

    public OnSizeChangedListener getOnSizeChangedListener() {
        return onSizeChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null) {
            onSizeChangedListener.sizeChanged(w, h, oldw, oldh);
        }
    }

}
