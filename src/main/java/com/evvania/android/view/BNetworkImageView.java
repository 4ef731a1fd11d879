package com.evvania.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;

/**
 * ImageView that loads its image from a URL through Picasso.
 */
public class BNetworkImageView extends ImageView {

    private int mDefaultImageId;
    private ImageLoader.ImageContainer mImageContainer;

    public BNetworkImageView(Context context) {
        this(context, null);
    }

    public BNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the image at the given URL into this view. If the URL is null, the default image
     * specified by {@link BNetworkImageView#setDefaultImageResId(int)} is shown instead.
     *
     * @param url The URL that should be loaded into this ImageView.
     */
    public void setImageUrl(String url) {

        // Picasso loads asynchronously into this view.
        if (url != null) {
                Picasso.with(getContext())
                .load(url)
                .into(this);
        } else {
            // The id stays 0 until setDefaultImageResId is called.
            setImageResource(mDefaultImageId);
        }
    }
    
    /**
     * Returns null whenever no image container is held.
     */
    public Bitmap getBitmap() {
        return (mImageContainer != null ? mImageContainer.getBitmap() : null);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }
    
    /**
     * The immediate flag is ignored here. FadeImageView overrides this method to decide whether to
     * fade in.
     */
    protected void setImageBitmap(Bitmap bm, boolean immediate) {
        setImageBitmap(bm);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that state-dependent drawables show the new state.
        invalidate();
    }

}
