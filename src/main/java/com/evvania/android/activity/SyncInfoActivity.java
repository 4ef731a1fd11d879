/*
 * Shows the steps for seeing synced contacts in the address book, with a help banner that stays
 * visible. Each step's string resource is parsed as HTML into its own text view. The home button
 * finishes the screen, and start and stop are recorded as analytics events.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class SyncInfoActivity extends HelpBaseActivity
{
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.USAGE.SYNC_INFO_SHOW.trackEvent(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.USAGE.SYNC_INFO_HIDE.trackEvent(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.sync_info_title));
		setContentView(R.layout.activity_sync_info);
		// After the start help is shown, each step string goes through Html.fromHtml so that its
		// markup appears as styled text.
		showHelp(getString(R.string.sync_info_start));
		((TextView) findViewById(R.id.sync_one)).setText(Html.fromHtml(getString(R.string.sync_info_one)));
		((TextView) findViewById(R.id.sync_two)).setText(Html.fromHtml(getString(R.string.sync_info_two)));
		((TextView) findViewById(R.id.sync_three)).setText(Html.fromHtml(getString(R.string.sync_info_three)));
		((TextView) findViewById(R.id.sync_four)).setText(Html.fromHtml(getString(R.string.sync_info_four)));
		((TextView) findViewById(R.id.sync_five)).setText(Html.fromHtml(getString(R.string.sync_info_five)));
		((TextView) findViewById(R.id.sync_tip)).setText(Html.fromHtml(getString(R.string.sync_info_tip)));
	}

	// the help text stays visible on this screen
	@Override
	public void hideHelp(View v) {}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval = false;

		// Home finishes this screen directly rather than going through onBackPressed, and every
		// other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retval = true;
			break;
		default:
			retval = super.onMenuItemSelected(featureId, item);
		}

		return retval;
	}
}
