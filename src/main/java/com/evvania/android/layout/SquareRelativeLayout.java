/*
 * Makes every instance square by measuring with the width spec for both sides, and implements
 * Checkable with a plain boolean flag.
 */
package com.evvania.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout as tall as it is wide, so grid cells stay square. It keeps a checked state, which
 * a list in a choice mode sets on its rows.
 */
public class SquareRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked;

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    /**
     * The height follows the width: a cell measured 120px wide is also measured 120px tall,
     * whatever height the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec as well.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only the flag changes; no redraw or drawable-state refresh is requested here.
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
