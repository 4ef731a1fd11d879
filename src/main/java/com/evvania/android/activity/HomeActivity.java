/*
 * Shows the home screen, logs show and hide analytics, and fetches the user's counts from the "me"
 * endpoint once per creation. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, pushes new request counts into the footer fragment. The "me" response feeds both the
 * footer fragment and the contacts fragment. Both fragments are looked up by id from the layout
 * each time they are needed. View intents that reach an existing instance are forwarded to the
 * contact screen with their data string.
 */
package com.evvania.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.HomeFragment;
import com.evvania.android.fragment.UpdatedContactsFragment;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.Analytics;
import com.evvania.android.utils.AppRater;

/**
 * Home Screen:
 *
 * Hosts the home footer fragment and the updated contacts fragment, and loads
 * the current user's info from the "me" endpoint.
 */
public class HomeActivity extends HelpBaseActivity {

    /**
     * Acts only when the intent carries the request count extra, so a requests_updated broadcast
     * without it leaves the footer unchanged.
     */
    private BroadcastReceiver requestBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.evvania.android.extra.request_count")) {
                int requestCount = intent.getIntExtra("com.evvania.android.extra.request_count", 0);
                if (getHomeFragment() != null) {
                    // The count is assigned before createOptions is called, so the options are
                    // rebuilt after the field has changed.
                    getHomeFragment().requestCount = requestCount;
                    getHomeFragment().createOptions();
                }
            }
        }
    };

    @Override
    protected void onStart() {
      super.onStart();
      Analytics.USAGE.HOME_PAGE_SHOW.trackEvent(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      Analytics.USAGE.HOME_PAGE_HIDE.trackEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setCustomView(R.layout.actionbar_evvania);
        setContentView(R.layout.activity_home);

        // Registered here and unregistered in onDestroy, so updates arrive for the whole life of
        // the activity, including while it is stopped.
        registerReceiver(requestBroadcastReceiver, new IntentFilter("com.evvania.android.action.requests_updated"));
        // Runs once per creation; the result arrives later through the listener built in
        // loadMeAPI.
        loadMeAPI();
        AppRater.app_launched(this);

    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing with the registration in onCreate.
        unregisterReceiver(requestBroadcastReceiver);
        super.onDestroy();
    }

    private HomeFragment getHomeFragment() {
        // Returns null if no fragment with this id is attached; the result is cast to
        // HomeFragment.
        return (HomeFragment) getFragmentManager().findFragmentById(R.id.home_fragment_footer);
    }

    private UpdatedContactsFragment getContactsFragment() {
        return (UpdatedContactsFragment) getFragmentManager().findFragmentById(R.id.updated_contacts_fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_VIEW intents are handled; the intent's data string becomes the contact JSON
        // extra for ContactActivity, and any other action is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Intent contactIntent = new Intent(this, ContactActivity.class);
            contactIntent.putExtra(ContactActivity.EXTRA_CONTACT_JSON, intent.getDataString());
            startActivity(contactIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is consumed; any other id returns false without calling super.
        switch (item.getItemId()) {
            case R.id.menu_search:
                Analytics.USAGE.HOME_PAGE_CLICK_SEARCH.trackEvent(this);
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Gson target for the "me" response; when user is absent, onResponse does nothing.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class MeResponse {

        public User user;

    }

    @SuppressWarnings("CanBeFinal")
    public static class User {

        public int contactCount;

        public int improveContacts;

        public int requestedSharesCount;

    }

    public void loadMeAPI() {
        RequestQueue queue = BVolley.iRq();

        BRequest.BListener<MeResponse> meListener = new BRequest.BListener<MeResponse>() {
            @Override
            public void onResponse(MeResponse response) {
                // Skips all updates when the response has no user or the footer fragment is not
                // attached.
                if (response.user != null && getHomeFragment() != null) {
                    getHomeFragment().setHomeInfo(response);
                    //noinspection ConstantConditions
                    getContactsFragment().updateContactCount(response.user.contactCount);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so both fragments keep whatever they showed before.
                Log.e("didnt load me info", error);
            }
        };

        // Requests the "me" path and parses the body into MeResponse; the queue comes from
        // BVolley.iRq.
        GsonRequest<MeResponse> meRequest = new GsonRequest<MeResponse>("me", MeResponse.class,
                meListener);

        queue.add(meRequest);
    }

}
