/*
 * Shows the about screen under a light-text action bar titled from a string resource, records show
 * and hide analytics events as the activity starts and stops, and closes itself when the action
 * bar home item is chosen.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onStart()
	{
		super.onStart();

		Analytics.USAGE.ABOUT_PAGE_SHOW.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Analytics.USAGE.ABOUT_PAGE_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.about_evvania));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		// Home finishes this activity instead of navigating up; every other item falls through to
		// the superclass, whose result is returned.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

}
