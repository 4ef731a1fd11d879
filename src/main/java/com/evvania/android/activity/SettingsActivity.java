/*
 * Hosts the settings screen: it sets the layout and action-bar title, records show and hide
 * analytics events on start and stop, and closes itself when the action-bar home item is chosen.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.fragment.SettingsFragment;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class SettingsActivity extends BaseActivity
{

	private SettingsFragment fragment;

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.USAGE.SETTINGS_PAGE_SHOW.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.USAGE.SETTINGS_PAGE_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.settings));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventConsumed = false;
		switch (item.getItemId())
		{
		// Home returns true at once, and every other item is left to the base class.
		case android.R.id.home:
			finish();
			return true;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}

}
