/*
 * Hosts the contacts sync adapter for the Android sync framework and turns a start intent carrying
 * the CardDAV-enabled flag into sync requests. onCreate builds a single ContactSyncAdapter that is
 * shared through a static field, and onBind hands that adapter's binder to the framework.
 * onStartCommand stores the flag and requests a contacts sync for each account of the app's sync
 * account type that has automatic sync on. The anonymous receiver does the same, but only when the
 * flag it receives is true. Both pass the auto-sync marker and the flag in the options bundle.
 */
package com.evvania.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.evvania.android.R;

import org.dmfs.carddav.Constants;

public class ContactSyncService extends Service {
	/**
	 * The lock is static, so the check-and-create in onCreate is serialised across every instance
	 * of the service in the process.
	 */
	private static final Object syncAdapterLock = new Object();
	//  Static singleton instance of our sync adapter
	private static ContactSyncAdapter syncAdapterInstance = null;
	/**
	 * Holds the last flag received from an intent or broadcast, and stays false until one arrives.
	 */
	private boolean isCarddavEnabled = false;
	private BroadcastReceiver carddavPreferenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ContactSyncService.this.isCarddavEnabled = intent.getBooleanExtra(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED, false);
			// Only a true flag triggers requests here; a false flag is stored but no sync is
			// requested.
			if (isCarddavEnabled) {
				final AccountManager am = AccountManager.get(context);
				final Account[] accounts = am.getAccountsByType(context.getString(R.string.sync_account_type));
				final Bundle options = new Bundle();
				options.putBoolean(Constants.REQUEST_AUTO_SYNC, true);
				options.putBoolean(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED, true);
				for (Account account : accounts) {
					if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
						ContentResolver.requestSync(account, ContactsContract.AUTHORITY, options);
					}
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without the extra, requests nothing and falls straight through to
		// the default return.
		if (intent != null && intent.hasExtra(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED)) {
			isCarddavEnabled = intent.getBooleanExtra(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED, false);
			final AccountManager am = AccountManager.get(this);
			final Account[] accounts = am.getAccountsByType(getString(R.string.sync_account_type));
			final Bundle options = new Bundle();
			options.putBoolean(Constants.REQUEST_AUTO_SYNC, true);
			options.putBoolean(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED, isCarddavEnabled);
			for (Account account : accounts) {
				// Accounts with automatic contacts sync switched off are skipped, so SyncHelper's
				// toggle decides which accounts sync.
				if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, options);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		//  Create the sync adapter as a singleton.
		synchronized (syncAdapterLock) {
			if (syncAdapterInstance == null) {
				syncAdapterInstance = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	/**
	 *  Return a Binder object to the framework that will allow the sync adapter to
	 *  run.  The framework retrieves the IBinder by calling the onBind() method of this service
	 *  during the sync process.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapterInstance.getSyncAdapterBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
