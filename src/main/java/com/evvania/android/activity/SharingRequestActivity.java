/*
 * Shows the share-requests screen: it sets the action-bar title and layout, records show and hide
 * analytics events, and finishes when the home item is chosen. Other items go to the base class.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class SharingRequestActivity extends BaseActivity
{

	public static final String EXTRA_SHARE_REQUESTS_JSON_STR = "com.evvania.android.extra_share_requests_json_str";

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.USAGE.SHARING_REQUEST_SHOW.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.USAGE.SHARING_REQUEST_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.requests));

		setContentView(R.layout.activity_share_request);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventConsumed = false;
		switch (item.getItemId())
		{
		// Home returns true at once and skips the base class.
		case android.R.id.home:
			finish();
			return true;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}

}
