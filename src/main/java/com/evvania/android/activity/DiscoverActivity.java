/*
 * Full-screen host for ExploreFragment; the action bar title is set before the layout that
 * declares the fragment is inflated.
 */
package com.evvania.android.activity;

import android.os.Bundle;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;

/**
 * Hosts ExploreFragment, the list of contact groups opened from Home's explore row.
 */
public class DiscoverActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.explore));
        setContentView(R.layout.activity_discover);
    }
}
