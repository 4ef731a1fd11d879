/*
 * Lists the user's services and lets the user connect each one or switch Android contacts sync.
 * Row taps and the adapter's per-row button both lead to the handlers here. Facebook services
 * connect with an extra flag, the Android provider toggles the CardDAV preference, and all other
 * services use their ServiceType's connect. Turning sync on applies the preference to the account,
 * broadcasts a service update and requests a sync; the first time, it also opens the sync
 * instructions screen. launchSync is static and takes any Context.
 */
package com.evvania.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.adapter.ServiceAdapter;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.evvania.android.sync.SyncHelper;

import org.dmfs.carddav.Constants;

public class SyncActivity extends BaseActivity
{
	public static void callMe(Activity activity) {
		Intent intent = new Intent(activity, SyncActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Does nothing once the services-done flag is set. Each request carries the auto-sync extra
	 * and targets the contacts authority.
	 */
	public static void launchSync(Context context) {
		if (!EvvaniaApplication.getPrefsHelper().isServicesDone()) {
			// Only request a sync on accounts whose automatic contacts sync wasn't disabled by the user
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccountsByType(context.getString(R.string.sync_account_type));
			Bundle extras = new Bundle();
			extras.putBoolean(Constants.REQUEST_AUTO_SYNC, true);
			for (Account account : accounts) {
				if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
				}
			}
		}
	}

	private ServiceAdapter	adapter;
	private ListView		listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.services_listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Service s = adapter.getItem(position);
				// A row tap reacts only to the Android provider. Other services connect through
				// their row button.
				if (s.getProviderObj() == Provider.ANDROID) {
					toggleAndroidSync();
				}
			}
		});

		setAdapter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	protected void setAdapter() {
		adapter = new ServiceAdapter(this, true);
		adapter.setButtonOnClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				connectServicePressed(v);
			}
		});
		listView.setAdapter(adapter);
	}

	public void connectServicePressed(View v) {
		// The position comes from the button's parent view, which the ListView maps back to its
		// row.
		int position = listView.getPositionForView((View) v.getParent());
		Service service = adapter.getItem(position);
		ServiceType type = findServiceTypeForService(service.getType());
		// An unknown type throws, so every listed service needs a matching entry in the stored
		// service types.
		if (type == null) {
			throw new RuntimeException("Couldn't find service type for service: " + service.getHumanName());
		}
		else if (type.getProviderObj().equals(Provider.FACEBOOK)) {
			// Facebook is the only provider that uses the two-argument connect, passing true.
			type.connect(this, true);
		}
		else if (type.getProviderObj().equals(Provider.ANDROID)) {
			toggleAndroidSync();
		}
		else {
			type.connect(this);
		}
	}

	private void toggleAndroidSync() {
		PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
		// The preference is written first and then read back for toggleAndroidSync, so the account
		// always gets the new value.
		if (prefs.isCarddavEnabled()) {
			prefs.setKeyIsCarddavEnabled(false);
			SyncHelper.toggleAndroidAccountSync(prefs.isCarddavEnabled());
			EvvaniaApplication.getInstance().sendBroadcast(new Intent(PrefsHelper.ACTION_SERVICE_RESPONSE_UPDATE));
		}
		else {
			prefs.setKeyIsCarddavEnabled(true);
			SyncHelper.toggleAndroidAccountSync(prefs.isCarddavEnabled());
			EvvaniaApplication.getInstance().sendBroadcast(new Intent(PrefsHelper.ACTION_SERVICE_RESPONSE_UPDATE));
			// Only the turn-on branch requests a sync, and launchSync skips it once services are
			// done.
			launchSync(this);
			// the first time sync is on, the steps to see the contacts in the address book
			if (!prefs.isSyncInfoShown()) {
				prefs.setKeyIsSyncInfoShown(true);
				startActivity(new Intent(this, SyncInfoActivity.class));
			}
		}
	}

	private ServiceType findServiceTypeForService(String serviceName) {
		// Linear search by type string. The first match wins, and null means there is no match.
		for (ServiceType t : EvvaniaApplication.getPrefsHelper().getServiceTypes()) {
			if (t.getType().equals(serviceName)) {
				return t;
			}
		}
		return null;
	}

	private void showSpinner() {
		findViewById(R.id.spinnerCover).setVisibility(View.VISIBLE);
	}

	private void hideSpinner() {
		findViewById(R.id.spinnerCover).setVisibility(View.GONE);
	}
}
