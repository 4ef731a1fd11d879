package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.dmfs.carddav.Constants;
import org.dmfs.carddav.core.R;
import org.dmfs.log.Log;

/**
 * This Broadcast Receiver will be triggered by the Android BOOT_COMPLETED broadcast and will trigger auto syncs for this account.
 */
public class BootBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "org.dmfs.carddav.syncadapter.BootBroadcastReceiver";

	private AlarmManager mAlarmManager;

	private Context mContext;

	/**
	 * Sets auto sync for account's with auto sync enabled. The alarm will trigger @ the specified interval.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Kept in fields because scheduleSync reads them for each account.
		mContext = context;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		AccountManager accountManager = AccountManager.get(mContext);

		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

		for (Account account : accounts)
		{
			// parseBoolean gives false for a missing value or anything other than "true" (case
			// ignored). Accounts without PERIODICSYNC set are skipped.
			if (Boolean.parseBoolean(accountManager.getUserData(account, Constants.ACCOUNT_PERIODIC_SYNC)))
			{
				Log.v(TAG, "enable auto sync for " + account.name);
				try
				{
					// Long.valueOf also throws NumberFormatException on a missing value, so an
					// account with no SYNCINTERVAL gets the one-day default as well.
					scheduleSync(account, Long.valueOf(accountManager.getUserData(account, Constants.ACCOUNT_SYNC_INTERVAL)));
				}
				catch (NumberFormatException e)
				{
					// if value of SYNCINTERVAL is malformed, fall back to the default sync interval of 24 h
					scheduleSync(account, AlarmManager.INTERVAL_DAY);
				}
			}
		}
	}

	/**
	 * Triggers an alarm for AutoSyncBroadcastReceiver.
	 * 
	 * @param account
	 *            The {@link Account} to auto sync.
	 * @param interval
	 *            The interval between syncs.
	 */
	private void scheduleSync(Account account, long interval)
	{
		// Every call builds an equal intent with request code 0, so each call matches the same
		// PendingIntent. That is why the cancel below removes an earlier alarm.
		Intent intent = new Intent(mContext, AutoSyncBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		// first cancel the alarm, otherwise we might start multiple instances of the alarm
		mAlarmManager.cancel(pendingIntent);
		// set the alarm
		mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pendingIntent);
	}

}
