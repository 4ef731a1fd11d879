/*
 * A DynamicListView whose touch dispatch sends every event straight to its own onTouchEvent.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public class BDynamicListView extends DynamicListView {

    public BDynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDynamicListView(Context context) {
        super(context);
    }
    
    /**
     * Because the default dispatch is skipped, interception is bypassed and child rows get no
     * touches through this path.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }

}
