package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.dmfs.carddav.Constants;
import org.dmfs.carddav.core.R;
import org.dmfs.log.Log;

/**
 * This Broadcast Receiver will be triggered by the Android AlarmManager and does auto sync for this adapter.
 */
public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Log tag; the receiver is started by the repeating alarm that BootBroadcastReceiver sets.
	 */
	private static final String TAG = "org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver";

	/**
	 * Triggers auto sync for this account.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v(TAG, "received AutoSyncBroadCast");

		AccountManager accountManager = AccountManager.get(context);

		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

		Bundle requestAutoSync = new Bundle();
		// The same extras bundle is reused for every account's sync request.
		requestAutoSync.putBoolean(Constants.REQUEST_AUTO_SYNC, true);

		// Only accounts with automatic sync on for the contacts authority are requested. No
		// matching accounts means no sync is requested.
		for (Account account : accounts)
		{
			// sync each account that has auto sync enabled
			if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
			{
				Log.v(TAG, "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, requestAutoSync);
			}
		}
	}

}
