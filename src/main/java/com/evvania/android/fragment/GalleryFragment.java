/*
 * Shows one Photo in a network image view. The photo comes either through the constructor, before
 * the view exists, or through setImage afterwards.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.R;
import com.evvania.android.model.Photo;
import com.evvania.android.view.BNetworkImageView;

public class GalleryFragment extends Fragment {

    private Photo photo;
    private BNetworkImageView imageView;

    public GalleryFragment() {
    }

    /**
     * A fragment rebuilt by the system goes through the empty constructor, so photo is then null
     * and the image starts blank.
     */
    public GalleryFragment(Photo photo) {
        this.photo = photo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, null);

        imageView = (BNetworkImageView) view.findViewById(R.id.gallery_image);

        if (photo != null) {
            imageView.setImageUrl(photo.getUrl());
        }

        return view;
    }

    /**
     * Needs onCreateView to have run first, since imageView is set there.
     */
    public void setImage(Photo photo) {
        imageView.setImageUrl(photo.getUrl());
    }
}
