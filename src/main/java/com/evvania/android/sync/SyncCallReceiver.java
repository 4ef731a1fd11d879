package com.evvania.android.sync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evvania.android.EvvaniaApplication;

/**
 * Forwards the received intent to ContactSyncService and adds the current CardDAV preference, so
 * the service does not read preferences itself.
 */
public class SyncCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final ComponentName comp = new ComponentName(context.getPackageName(), ContactSyncService.class.getName());

		// putting the carddav preference inside the intent so the sync service can start using it
		intent.putExtra(ContactSyncAdapter.EXTRA_IS_CARDDAV_ENABLED,
			EvvaniaApplication.getPrefsHelper().isCarddavEnabled());
		// The same intent is reused, so its action and other extras also reach onStartCommand.
		context.startService(intent.setComponent(comp));
	}
}
