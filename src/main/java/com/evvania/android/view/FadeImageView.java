/*
 * An image view that fades a new bitmap from transparent to opaque over 300 ms when the
 * two-argument setImageBitmap is called with immediate false. With immediate true the bitmap is
 * set with no animation.
 */
package com.evvania.android.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class FadeImageView extends BNetworkImageView {
    public FadeImageView(Context context) {
        super(context);
    }
    public FadeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm, boolean immediate) {
        super.setImageBitmap(bm, immediate);
        if (!immediate) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
            alpha.setDuration(300);
            alpha.start();
        }
    }
}
