/*
 * Reuses SearchActivity for a single explore group, changing only the intent's action before the
 * parent's onCreate reads the intent.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Search screen for one explore group: the contacts matching the group's search URI, titled with
 * the group's title (EXTRA_TITLE, or the URI's "title" parameter).
 */
public class ExploreGroupActivity extends SearchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Started as a search of the data URI, not as a new search, so SearchActivity sets the
        // title and does not open the search field.
        getIntent().setAction(Intent.ACTION_SEARCH);
        super.onCreate(savedInstanceState);
    }
}
