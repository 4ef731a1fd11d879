/*
 * Picks, once per process and by SDK level, which manager handles nested fragments.
 * Fragment.getChildFragmentManager only exists from API 17 (JELLY_BEAN_MR1), so older devices get
 * the fragment's own manager instead.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

public class FragmentStrategy {

    private static FragmentStrategy INSTANCE;

    public static FragmentStrategy getInstance() {
        if (INSTANCE == null) {

            // The subclass is chosen on the first call and cached, so each later call returns the
            // same strategy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                INSTANCE = new FragmentStrategyJellyBean();
            } else {
                INSTANCE = new FragmentStrategy();
            }
        }
        return INSTANCE;
    }

    public FragmentManager getChildFragmentManager(Fragment fragment) {
        return fragment.getChildFragmentManager();
    }

    private static class FragmentStrategyJellyBean extends FragmentStrategy {

        @Override
        public FragmentManager getChildFragmentManager(Fragment fragment) {
            return fragment.getFragmentManager();
        }
    }

}
