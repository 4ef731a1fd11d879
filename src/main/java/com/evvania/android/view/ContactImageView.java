/*
 * Shows a contact's photo sized to the view, with a fading background while it loads. setContact
 * stores the contact and calls setPhoto, and onSizeChanged calls setPhoto again. That way a
 * contact set before layout still loads once the view has a size. setPhoto either starts the fade
 * and requests a URL built from the current width and height, or stops the fade and shows light
 * gray. The next non-null drawable stops the fade.
 */
package com.evvania.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evvania.android.R;
import com.evvania.android.helper.BackgroundFadeAnimationHelper;
import com.evvania.android.model.Contact;

/**
 * Contact photo view. A background fade animation runs while a photo is requested and stops when a
 * photo arrives.
 */
public class ContactImageView extends FadeImageView {

    private Contact contact;
    private BackgroundFadeAnimationHelper backgroundFadeAnimation = null;
    
    public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonSetup();
    }

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonSetup();
    }

    public ContactImageView(Context context) {
        super(context);
        commonSetup();
    }
    
    protected void commonSetup() {
        setDefaultImage();
        setupBackgroundAnimation();
    }
    
    protected void setupBackgroundAnimation() {
        backgroundFadeAnimation = new BackgroundFadeAnimationHelper(this);
    }
    
    protected void setDefaultImage() {
        setDefaultImageResId(R.drawable.placeholder_silhouette_light);
    }
    
    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        setPhoto();
    }
    
    public void setPhoto() {
        // A zero width or height means the view is not laid out yet, so no URL can be sized.
        // onSizeChanged retries once the size is known.
        if (contact == null || getWidth() == 0 || getHeight() == 0) {
            backgroundFadeAnimation.stopAnimating();
            setBackgroundColor(getResources().getColor(R.color.light_gray));
        } else {
            backgroundFadeAnimation.startAnimating();
            setImageUrl(contact.getResizeFillFacesPrimaryUrl(getWidth(), getHeight()));
        }
    }

    /**
     * The image library sets a drawable, and setImageBitmap also ends here.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // The helper is also still null if the superclass constructor sets a drawable, because
        // this class's field initializer runs only after super returns.
        super.setImageDrawable(drawable);
        // The null checks cover drawables that clear the view and subclasses that have no helper.
        if (drawable != null && backgroundFadeAnimation != null) {
            backgroundFadeAnimation.stopAnimating();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPhoto();
    }
    
}
