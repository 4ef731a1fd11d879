/*
 * Shows a contact picker whose embedded results fragment is put in SELECT mode and searched with
 * the caller's merge query, or with an empty query. Typing in the action bar's custom EditText and
 * pressing the keyboard's search action runs a new search. From onCreate to onDestroy the activity
 * listens for the merge broadcast and recreates itself when one arrives. That rebuilds the list
 * from the original intent.
 */
package com.evvania.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.fragment.MergeContactsFragment;
import com.evvania.android.fragment.SearchFragment;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;
import com.evvania.android.utils.KeyboardUtils;

public class SelectContactsActivity extends BaseActivity {

    public static final String EXTRA_RESULT_JSON_STR = "JSON_STR";

    private MergeContactsFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarUtils.setLightTextActionBar(getActionBar(), "Select");
        setContentView(R.layout.activity_select_contacts);
        // The fragment is declared in the layout, so it can be fetched by id right after
        // setContentView.
        searchFragment = (MergeContactsFragment) getFragmentManager().findFragmentById(R.id.select_search_fragment);
        searchFragment.setSelectionAction(SearchFragment.SelectionAction.SELECT);
        if(getIntent().hasExtra(ContactFragment.SEARCH_MERGE_QUERY_EXTRA)) {
            searchFragment.search(getIntent().getStringExtra(ContactFragment.SEARCH_MERGE_QUERY_EXTRA));
        }else{
            searchFragment.search("");
        }

        // This registration is paired with the unregister in onDestroy; both must stay in these
        // two callbacks so each happens once per instance.
        registerReceiver(mergeReceiver, new IntentFilter(ContactFragment.ACTION_MERGE_CONTACT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.USAGE.SELECT_CONTACT_PAGE_SHOW.trackEvent(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.USAGE.SELECT_CONTACT_PAGE_HIDE.trackEvent(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar's custom view must be an EditText for this cast; the listener is attached
        // each time the menu is created.
        EditText autoCompleteTextView = (EditText) ActionBarUtils.getCustomView(getActionBar());
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.postShowKeyboard(autoCompleteTextView, false);
                    searchFragment.search(v.getEditableText().toString());
                    return true;
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Only the home button is handled; every other item reports unhandled without consulting
        // the superclass.
        return false;
    }

    private BroadcastReceiver mergeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recreating reruns onCreate, which repeats the search from the intent extra and
            // registers a fresh receiver.
            recreate();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mergeReceiver);
    }
}
