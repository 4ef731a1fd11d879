/*
 * Lays out a single row of square contact photos sized to the row's height: as many as fit, up to
 * 20, with the leftover width spread between them. createImageViews runs on each size change, and
 * from setContactGroup once the view has a size. It reuses existing children, adds missing ones,
 * removes extras, then posts a layout request. contactGroup must be set before any size change
 * that fits at least one photo, since each slot reads its contact from it.
 */
package com.evvania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evvania.android.R;
import com.evvania.android.model.Contact;
import com.evvania.android.model.ContactGroup;

public class ExploreContactGroupLayout extends LinearLayout {

    public static final int EXPLORE_CONTACT_COUNT_MAX = 20;
    
    public ContactGroup contactGroup;
    
    public ExploreContactGroupLayout(Context context) {
        super(context);
    }

    public ExploreContactGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExploreContactGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createImageViews(w, h);
    }
    
    public void createImageViews(int w, int h) {
        int margin = 10;
        int pxSize = h - getPaddingTop() - getPaddingBottom();
        // Example: a width of 1000 and a content height of 100 give 1000 / 110 = 9 photos. A width
        // smaller than one photo plus its margin gives 0, and the removal loop then clears every
        // child.
        int count = Math.min(w / (pxSize + margin), EXPLORE_CONTACT_COUNT_MAX);
        int childCount = getChildCount();
        for (int i = 0; i < count; i++) {
            Contact contact = contactGroup.getContact(i);

            SquareImageView view;
            if (i < childCount) {
                view = (SquareImageView)getChildAt(i);
            } else {
                view = new SquareImageView(getContext());
                addView(view);
            }
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxSize, pxSize);

            // a single view has no gap to spread the remaining width over
            if (count == EXPLORE_CONTACT_COUNT_MAX || count == 1) {
                params.setMargins(0, 0, margin, 0);
            } else {
                // Example: 9 photos of 100 in a width of 1000 leave 100 spare, so each photo gets
                // a right margin of 100 / 8 = 12.
                int fullTotal = pxSize * count;
                int extra = (w - fullTotal);
                int marginBetween = extra / (count - 1);
                params.setMargins(0, 0, marginBetween, 0);
            }
            view.setLayoutParams(params);
            view.setContact(contact);
        }
        
        // remove from the end so the remaining indices stay valid
        for (int i = childCount - 1; i >= count; i--) {
            removeViewAt(i);
        }
        
        // Posted so the layout request runs after the current pass, which may be the pass that
        // called onSizeChanged.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
        if (getHeight() > 0 && getWidth() > 0) {
            createImageViews(getWidth(), getHeight());
        }
    }
    
    /**
     * Passes the height spec for both dimensions, so each photo is square at the row's height. A
     * null contact clears the drawable before the parent class shows gray.
     */
    private class SquareImageView extends ContactImageView {
        public SquareImageView(Context context) {
            super(context);
            setBackgroundResource(R.color.light_gray);
        }

        private boolean noContact;
        
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
        
        @Override
        public void setContact(Contact contact) {
            noContact = contact == null;
            if (noContact) {
                setImageDrawable(null);
            }
            super.setContact(contact);
        }
        
    }
}
