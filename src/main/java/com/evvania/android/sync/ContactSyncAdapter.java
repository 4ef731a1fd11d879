/*
 * Wraps the inherited CardDAV sync with a gate on two boolean extras of the sync request. It
 * returns early when either extra is present and false, and otherwise hands every argument
 * unchanged to the parent.
 */
package com.evvania.android.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import org.dmfs.carddav.syncadapter.SyncAdapter;

/**
 * The app's contacts sync adapter: the CardDAV sync of org.dmfs, run only when the request allows
 * it. Requests carry the CardDAV preference (ContactSyncService, SyncCallReceiver) or the result of
 * the credentials check (SyncHelper.checkCredentials); a request where either is false does not
 * sync, one without them (e.g. a periodic sync) does.
 */
public class ContactSyncAdapter extends SyncAdapter {
	public static final String EXTRA_IS_CARDDAV_ENABLED = "com.evvania.android.prefs.isCarddavEnabled";
	public static final String EXTRA_CARDDAV_READY = "com.evvania.android.prefs.CARDDAV_READY";

	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Both lookups default to true, so a missing extra lets the sync run. A request with
		// EXTRA_CARDDAV_READY set to false returns here and leaves syncResult untouched, so no
		// error is recorded for it.
		if (!extras.getBoolean(EXTRA_IS_CARDDAV_ENABLED, true) || !extras.getBoolean(EXTRA_CARDDAV_READY, true)) {
			return;
		}
		super.onPerformSync(account, extras, authority, provider, syncResult);
	}
}
