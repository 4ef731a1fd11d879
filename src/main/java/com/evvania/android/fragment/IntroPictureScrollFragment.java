/*
 * Turns the search grid into a decoration that drifts by itself. onCreate limits loading to two
 * pages, hides contact info and turns off refresh, multi-select and the loader, and onCreateView
 * disables the grid and runs an empty search. When the load finishes, a ValueAnimator scrolls the
 * grid down and back in steps taken from its animated value.
 */
package com.evvania.android.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.adapter.ContactSearchAdapter;

/**
 * Search grid that scrolls its pictures back and forth on its own.
 */
public class IntroPictureScrollFragment extends SearchFragment {

    private ValueAnimator animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getAdapter().setAllowInfiniteScroll(false);
        getAdapter().setShowContactInfo(false);
        getAdapter().setMaxPageLoadCount(2);
        setAllowsMultiAction(false);
        setCanRefresh(false);
        setWithLoader(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        getGridView().setVerticalScrollBarEnabled(false);
        getGridView().setEnabled(false);

        // load with an empty query
        search("");

        return ret;
    }

    /**
     * Estimates how far the grid can scroll, assuming square cells as wide as one column. For
     * example, width 1080 with 3 columns gives cells of 360. Thirty items make 10 rows, so 3600 in
     * all. With a height of 1800 the difference is 1800, and 1440 after subtracting one cell.
     */
    public int getGridViewTotalHeight() {
        int gridHeight = this.viewSwitcher.getHeight();
        int gridWidth = this.viewSwitcher.getWidth();
        int columns = getGridView().getNumColumns();
        int cellHeight = (gridWidth) / columns;
        int itemCount = getAdapter().getCount();
        int totalVisualHeight = Math.round(((float) itemCount / columns) * cellHeight);
        int diff = totalVisualHeight - gridHeight;
        return diff - cellHeight; // hide the top cell
    }

    @Override
    public void loadFinished(ContactSearchAdapter adapter) {
        super.loadFinished(adapter);

        // A later load replaces the running animation instead of adding another.
        if (animation != null) {
            animation.cancel();
        }
        animation = ValueAnimator.ofInt(0, getGridViewTotalHeight());
        animation.setDuration(50000);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int oldValue = 0;

            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator reports absolute offsets, so the previous value is subtracted to
                // get the step for smoothScrollBy. On the reverse pass the steps are negative and
                // the grid scrolls back up.
                int value = (Integer) animation.getAnimatedValue() - oldValue;
                getGridView().smoothScrollBy(value, 0);
                oldValue = (Integer) animation.getAnimatedValue();
            }
        });

        // Repeating in REVERSE mode scrolls the grid down and back up, 50 seconds each way, until
        // the view is destroyed.
        animation.setRepeatCount(Integer.MAX_VALUE);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        animation.start();

        // Also starts a 10-second smooth scroll toward the last item, which ends with that item's
        // top 100 px above the list's top.
        getGridView().smoothScrollToPositionFromTop(getAdapter().getCount() - 1, -100, 10000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the animator so it no longer scrolls a grid whose view is gone.
        if (animation != null) {
            animation.cancel();
        }
    }
}
