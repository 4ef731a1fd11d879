/*
 * Turns a JSON array of photos into a swipeable pager of photo pages. onCreate parses the array
 * with the default Gson into the photos list, which the adapter reads both for its page count and
 * for each page's photo. GalleryPagerAdapter gathers fragment adds and removes into one
 * transaction per pager update and commits it in finishUpdate. No pager state is saved, so pages
 * are always rebuilt from the intent.
 */
package com.evvania.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.R;
import com.evvania.android.fragment.GalleryFragment;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.model.Photo;
import com.evvania.android.utils.ActionBarUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a contact's photos, one GalleryFragment per photo. The photos come as a JSON array
 * in PICTURE_ARRAY_EXTRA and the contact's name in EXTRA_TITLE.
 */
public class GalleryActivity extends BaseActivity {

    public static final String PICTURE_ARRAY_EXTRA = "com.evvania.android.PICTURE_ARRAY_EXTRA";

    private List<Photo> photos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ActionBarUtils.setLightTextActionBar(getActionBar(), getIntent().getStringExtra(EXTRA_TITLE));

        // The TypeToken gives Gson the element type, so each array entry becomes a Photo. A
        // missing extra parses to null, which is replaced below by an empty list so the pager
        // shows no pages rather than failing in getCount.
        photos = GsonHelper.defaultGson().fromJson(getIntent().getStringExtra(PICTURE_ARRAY_EXTRA),
                new TypeToken<ArrayList<Photo>>() {
                }.getType());
        if (photos == null) {
            photos = new ArrayList<>();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new GalleryPagerAdapter(getFragmentManager()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a page's fragment into the pager when the pager asks for the page, and removes it when
     * the page is dropped; the transaction is run when the pager finishes its update.
     */
    private class GalleryPagerAdapter extends PagerAdapter {
        private final FragmentManager fragmentManager;
        /**
         * Open transaction shared by instantiateItem and destroyItem until the next finishUpdate;
         * it is null when nothing is pending.
         */
        private FragmentTransaction transaction;

        GalleryPagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        private FragmentTransaction getTransaction() {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            return transaction;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new fragment is built each time the pager asks for the page; the tag
            // gallery:position names that page in the fragment manager.
            Fragment fragment = new GalleryFragment(photos.get(position));
            getTransaction().add(container.getId(), fragment, "gallery:" + position);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            getTransaction().remove((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Committing allows a run after state is saved. Executing pending transactions at once
            // means the fragments' views exist when the update ends, which isViewFromObject relies
            // on.
            if (transaction != null) {
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page belongs to a fragment when that fragment's inflated view is the pager child.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no page state, so after recreation the pages come from photos
            // again.
            return null;
        }
    }
}
