package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evvania.android.R;

public class HeaderContactImageView extends ContactImageView {

    public HeaderContactImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeaderContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderContactImageView(Context context) {
        super(context);
    }
    
    /**
     * Skips setupBackgroundAnimation, so the helper stays null. That is why setPhoto is
     * overridden, and why ContactImageView's setImageDrawable checks the helper for null.
     */
    @Override
    protected void commonSetup() {
        setDefaultImage();
    }
    
    @Override
    public void setPhoto() {
        if (getContact() == null || getWidth() == 0 || getHeight() == 0) {
            // With no contact or no size yet, this shows a white border instead of a gray fill.
            setBackground(getResources().getDrawable(R.drawable.white_border));
        } else {
            setImageUrl(getContact().getResizeFillFacesPrimaryUrl(getWidth(), getHeight()));
        }
    }
}
