/*
 * Shows the screen for adding services, sets its action-bar title and records show and hide
 * analytics events on start and stop. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It listens for ServiceAdapter's action and records whether any
 * removable services exist. When the settings menu item is chosen, that flag is passed to
 * SettingsActivity as an extra, so the settings screen gets false until the first broadcast
 * arrives.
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

import com.evvania.android.R;
import com.evvania.android.adapter.ServiceAdapter;
import com.evvania.android.fragment.SettingsFragment;
import com.evvania.android.fragment.ServicesFragment;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

public class ServicesActivity extends BaseActivity
{
	private ServicesFragment servicesFragment;
	/**
	 * Set only by the receiver below and read only when the settings item is chosen.
	 */
	private boolean hasRemovableServices = false;
	private BroadcastReceiver removableServicesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without the extra resets the flag to false.
			hasRemovableServices = intent.getBooleanExtra(SettingsFragment.HAS_REMOVABLE_SERVICES, false);
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.USAGE.ADD_SERVICE_PAGE_SHOW.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.USAGE.ADD_SERVICE_PAGE_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registering in onCreate and unregistering in onDestroy keeps the receiver active for the
		// activity's whole life, including while it is stopped.
		registerReceiver(removableServicesReceiver, new IntentFilter(ServiceAdapter.HAS_REMOVABLE_SERVICES_ACTION));

		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.add_accounts));

		setContentView(R.layout.activity_services);

		servicesFragment = (ServicesFragment)getFragmentManager().findFragmentById(R.id.services_fragment);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(removableServicesReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;
		switch (item.getItemId())
		{
		// The action-bar home arrow closes this screen and returns to whatever screen is below it.
		case android.R.id.home:
			finish();
			eventHandled = true;
			break;
		case R.id.action_settings:
			Intent settings = new Intent(this, SettingsActivity.class);
			settings.putExtra(SettingsFragment.HAS_REMOVABLE_SERVICES, hasRemovableServices);
			startActivity(settings);
			eventHandled = true;
			break;
		default:
			// Any other item goes to the base class, and its result is returned as is.
			eventHandled = super.onOptionsItemSelected(item);
		}
		return eventHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
