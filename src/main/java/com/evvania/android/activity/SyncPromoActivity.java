/*
 * Shows a contact-sync promotion whose text embeds the user's contact count. The count comes from
 * the launching intent's extra or, if that is absent, from the "me" endpoint. A stored "sync promo
 * shown" preference decides the action bar style and whether a done item appears. Choosing done
 * marks the promo as shown and moves to the next signup screen, or just closes if it was already
 * shown. Show and hide analytics events fire on start and stop.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.HomeFragment;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class SyncPromoActivity extends HelpBaseActivity{
	
	/**
	 * Intent extra key; its value is read as an already formatted String, not as a number.
	 */
	public static final String SYNC_PROMO_CONTACT_COUNT = "com.evvania.android.syncpromoactivity.count";

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.USAGE.SYNC_PROMO_SHOW.trackEvent(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.USAGE.SYNC_PROMO_HIDE.trackEvent(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_promo);
		
		if (isFirstTime()) {
			ActionBarUtils.setSignupActionBar(getActionBar(), getString(R.string.contacts_sync));
		} else {
			ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.contacts_sync));
		}
		
		// The extra takes priority, so the network request is made only when the caller did not
		// supply a count.
		if(getIntent().hasExtra(SYNC_PROMO_CONTACT_COUNT)){
			String stringCount = getIntent().getStringExtra(SYNC_PROMO_CONTACT_COUNT);
			showContactCountInfo(stringCount);
		  } else{
			  //we don't have the contact count - get it using the me API
			  getCountApi();
		  }
		  
	}
	
	private void getCountApi() {
		RequestQueue queue = BVolley.iRq();
		BRequest.BListener<HomeActivity.MeResponse> listener = new BRequest.BListener<HomeActivity.MeResponse>() {

			@Override
			public void onResponse(HomeActivity.MeResponse response) {
				// A response without a user leaves the info text unfilled, and errors are only
				// logged, so the screen then shows no count.
				if(response.user!=null){
				String stringCount = HomeFragment.getFormattedNumber(response.user.contactCount);
				showContactCountInfo(stringCount);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("didnt load me info", error);
			}
		};
		GsonRequest<HomeActivity.MeResponse> meRequest = new GsonRequest<HomeActivity.MeResponse>("me", HomeActivity.MeResponse.class, listener);
		queue.add(meRequest);
	}
	private void showContactCountInfo(String stringCount){
		String infoFormat = getString(R.string.contact_info);
		  // The contact_info resource is a format string with one placeholder for the count, and
		  // the result is parsed as HTML so any markup in the resource is rendered.
		  Spanned spanned = Html.fromHtml(String.format(infoFormat, stringCount));
		  TextView textView = (TextView) findViewById(R.id.contact_info);
		  textView.setText(spanned);
	}

	/**
	 * Empty override, so the base class's hide-help action does nothing on this screen.
	 */
	@Override
	public void hideHelp(View v) {}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The done item exists only on the first showing, so later visits offer just the home/back
		// navigation.
		if (isFirstTime()) {
			getMenuInflater().inflate(R.menu.done_next, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.done:
			skip();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	public void skip(){
		goToNext();
	}
	
	public void moreInfoPressed(View button){
		String syncInfoUrl = getResources().getString(R.string.about_sync_url);
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
	    launchBrowser.setData(Uri.parse(syncInfoUrl));
	    // The URL comes from a string resource, and the title extra travels with the view intent
	    // to whichever activity handles it.
	    launchBrowser.putExtra(EXTRA_TITLE, getString(R.string.sync_info_title));
	    startActivity(launchBrowser);
	}
	
	private void goToNext() {
		
		// Once the flag is set, done simply closes the screen. This path is also taken when a
		// first attempt found no next signup intent, because the flag is set before that lookup.
		if (EvvaniaApplication.getPrefsHelper().isSyncPromoShown()) {
			finish();
		} else {
			EvvaniaApplication.getPrefsHelper().setKeySyncPromoShown(true);
			Intent intent = SignUpHelper.getNextSignupIntent(this);
			
			if (intent != null) {
				startActivity(intent);
				finish();
			}
		}		
		
	}
	
	/**
	 * Read from preferences on every call, so after goToNext sets the flag this returns false.
	 */
	private boolean isFirstTime() {
		return !EvvaniaApplication.getPrefsHelper().isSyncPromoShown();
	}

}
