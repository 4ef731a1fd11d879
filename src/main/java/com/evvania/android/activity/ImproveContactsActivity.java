/*
 * Hosts the improve-contacts fragment and changes its controls depending on whether the user has
 * been welcomed yet, which isFirstTime reads from preferences. On the first run the action bar
 * uses the signup style and offers a skip item that submits shares, and back behaves normally.
 * Otherwise back submits shares instead of leaving. While resumed, it listens for the
 * contacts-loaded broadcast. When that broadcast reports no contacts, it swaps the list for an
 * empty layout and turns the select-all button into a continue button that advances the fragment.
 */
package com.evvania.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.adapter.ImproveContactsAdapter;
import com.evvania.android.fragment.ImproveContactsFragment;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

/**
 * Improve Contacts Screen:
 *
 * Hosts the ImproveContactsFragment and shows an empty state when no contacts were loaded.
 */

public class ImproveContactsActivity extends HelpBaseActivity {

  /**
   * Looked up once in onCreate; the menu, back and empty-state handlers all call into this
   * reference.
   */
  ImproveContactsFragment fragment;

  private BroadcastReceiver contactsLoadedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Passes the broadcast's extras bundle straight to onContactsLoaded, which reads
      // HAS_CONTACTS_LOADED from it.
      onContactsLoaded(intent.getExtras());
    }
  };

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.USAGE.IMPROVE_PAGE_START.trackEvent(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.USAGE.IMPROVE_PAGE_FINISH.trackEvent(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_improve_contacts);

    // Show a different action bar depending on whether this is the sign up flow
    if (isFirstTime()) {
      ActionBarUtils.setSignupActionBar(getActionBar(), getString(R.string.improve_contacts));
    } else {
      ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.improve_contacts));
    }

    fragment = (ImproveContactsFragment)
            getFragmentManager().findFragmentById(R.id.improveContactsFragment);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only between onResume and onPause, so broadcasts sent while paused are not
    // received and do not change the screen.
    registerReceiver(contactsLoadedReceiver, new IntentFilter(ImproveContactsAdapter.CONTACTS_LOADED_ACTION));
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(contactsLoadedReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.action_skip:
        fragment.submitShares();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Outside the first run, back does not call super, so the activity is not finished here;
    // submitShares is called instead.
    if (!isFirstTime()) {
      fragment.submitShares();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The skip item is inflated only on the first run; returning true shows the menu in both
    // cases.
    if (isFirstTime()) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.flow_skip, menu);
    }
    return true;
  }

  public boolean isFirstTime() {
    // The welcomed flag is read from preferences on every call, so menu and back behaviour follow
    // its current value.
    return !EvvaniaApplication.getPrefsHelper().isReadyWelcomed();
  }

  @Override
  public void hideHelp(View view) {
    // Not showing help, we can ignore this.
  }

  private void onContactsLoaded(Bundle extras) {
    // Defaults to true, so a missing extra counts as contacts loaded and changes nothing; only an
    // explicit false shows the empty state.
    if (!extras.getBoolean(ImproveContactsAdapter.HAS_CONTACTS_LOADED, true)) {
      findViewById(R.id.empty_improve_contacts_layout).setVisibility(View.VISIBLE);
      findViewById(R.id.improve_contacts_list).setVisibility(View.GONE);
      Button selectAll = (Button) findViewById(R.id.select_improve_all);
      selectAll.setText(R.string.continue_on);
      // Replaces the button's earlier click listener, so a tap calls goNext on the fragment.
      selectAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          fragment.goNext();
        }
      });
    }
  }
}
