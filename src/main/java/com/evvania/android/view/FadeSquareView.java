/*
 * A square view whose background fade callers start and stop through a helper created at
 * construction. Its height always follows its measured width, both in measurement and in the size
 * onSizeChanged passes to the superclass.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evvania.android.helper.BackgroundFadeAnimationHelper;

public class FadeSquareView extends View {

    /**
     * The only constructor takes an attribute set, as layout inflation supplies.
     */
    private BackgroundFadeAnimationHelper backgroundFadeAnimation = new BackgroundFadeAnimationHelper(this);
    
    public FadeSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void startAnimating() {
        backgroundFadeAnimation.startAnimating();
    }
    
    public void stopAnimating() {
        backgroundFadeAnimation.stopAnimating();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }
    
}
