/*
 * Creates the app's Android sync account from a password supplied by the server, then checks the
 * stored CardDAV credentials before starting a first contacts sync. createAccountAndLogin fetches
 * the password with a Volley request, and its success callback calls finishLogin. finishLogin
 * saves the credentials as a secret in preferences and as the account password, registers the
 * account with its CardDAV settings, marks its contacts visible and syncable, and sets automatic
 * sync from the CardDAV preference. checkCredentials then runs at once if the welcome step is
 * finished; otherwise a one-shot receiver waits for the ready-welcomed broadcast. checkCredentials
 * authenticates against the CardDAV host on a background thread and, on success, requests a sync
 * for each account with automatic sync on.
 */
package com.evvania.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.helper.PrefsHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.google.gson.JsonObject;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticationProvider;
import org.dmfs.android.authenticator.IHttpClientAuthenticationHandlerFactory;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.Constants;
import org.dmfs.dav.CardDav;

public class SyncHelper {
	/**
	 * A single constant serves both as the account's auth token type and as the key that picks the
	 * AuthSchemeHandler in checkCredentials, which keeps the two in step.
	 */
	private static final String authtokenType = "password:";
	/**
	 * This receiver is registered by createAccountAndLogin only when the welcome step is
	 * unfinished, and it unregisters itself after the first broadcast it gets.
	 */
	private static BroadcastReceiver startCheckCredentials = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
				// Credentials are checked only when the welcome step is done and they are not yet
				// marked ready; in every case the receiver is removed below.
				if (!EvvaniaApplication.getPrefsHelper().isCarddavReady()) {
					// don't wait for sync, send credentials now
					String login = EvvaniaApplication.getInstance().getPrefsHelper().getLogin();
					checkCredentials(context, login);
				}
			}
			// Unregistering here makes the receiver fire at most once per registration.
			context.unregisterReceiver(SyncHelper.startCheckCredentials);
		}
	};

	/**
	 * Returns as soon as the request is queued. The account is created only in the success
	 * callback; a failed request is just logged and leaves no account behind.
	 */
	public static void createAccountAndLogin(final Context context, final AccountManager accountManager) {
		final String username = EvvaniaApplication.getInstance().getPrefsHelper().getLogin();
		// The first attempt we will try to request the sync password from the server
		RequestQueue rq = BVolley.iRq();
		GsonRequest<JsonObject> request = new GsonRequest<JsonObject>("me/sync_password",
			JsonObject.class, new BRequest.BListener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				// The response must contain a "password" member: Gson's get returns null without
				// one, and getAsString would then throw.
				String password = response.get("password").getAsString();
				// Stored first, so the check below reads the secret and finds the account.
				SyncHelper.finishLogin(context, accountManager, username, password);
				// Only start immediately if the welcome has been finished
				if (EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
					SyncHelper.checkCredentials(context, username);
				} else {
					// The receiver is registered on the application so it outlives the caller's
					// context, and it removes itself on the next ready-welcomed broadcast.
					EvvaniaApplication.getInstance().registerReceiver(SyncHelper.startCheckCredentials,
						new IntentFilter(PrefsHelper.ACTION_READY_WELCOMED));
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("Failed to create sync account", volleyError);
			}
		});
		rq.add(request);
	}

	/**
	 * Returns the first account of the sync type, or null when there is none. If there are
	 * several, the order in which AccountManager returns them decides which one is picked.
	 */
	public static Account findSyncAccount(Application application) {
		String accountType = application.getString(R.string.sync_account_type);
		AccountManager accountManager = AccountManager.get(application);
		Account[] accounts = accountManager.getAccountsByType(accountType);

		if (accounts.length == 0)
			return null;
		return accounts[0];
	}

	/**
	 * The secret is serialised once with toString(). That same string is kept in preferences and
	 * used as the account password, so checkCredentials can rebuild it from preferences alone.
	 */
	private static Account finishLogin(Context context, AccountManager accountManager, String username, String password) {
		StoredSecret secret = new UserCredentialsSecret(context, username, password, null);
		EvvaniaApplication.getInstance().getPrefsHelper().setCarddavSecret(secret.toString());
		String accountName = context.getString(R.string.sync_account_name);
		String accountType = context.getString(R.string.sync_account_type);
		// The configured CardDAV host is a format string whose placeholder receives the username.
		// The resulting per-user URL is used as both the account URL and the address-book URL.
		String url = String.format(EvvaniaApplication.getConfig().getCarddavHost(), username);
		Account account = new Account(accountName, accountType);

		// Make the account's contacts visible and syncable
		ContentResolver contentResolve = context.getContentResolver();
		// A contacts-provider settings row for this account name and type that shows ungrouped
		// contacts and enables sync.
		ContentValues settings = new ContentValues();

		settings.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
		settings.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
		settings.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
		settings.put(ContactsContract.Settings.SHOULD_SYNC, 1);

		contentResolve.insert(ContactsContract.Settings.CONTENT_URI, settings);
		Bundle data = new Bundle();
		data.putString(Constants.ACCOUNT_ADDRESS_BOOK_URL, url);
		data.putString(Constants.ACCOUNT_URL, url);
		data.putString(Constants.ACCOUNT_USERNAME, username);
		data.putString(Constants.ACCOUNT_READONLY, "false");
		// Every value is stored as a string because account user data holds only strings. The
		// interval is in milliseconds: 24 × 3,600,000 = 86,400,000.
		data.putString(Constants.ACCOUNT_SYNC_INTERVAL, "86400000"); // 24 hours
		data.putString(Constants.ACCOUNT_SYNC_IM, "true");
		data.putString(Constants.ACCOUNT_SYNC_RELATIONS, "true");
		data.putString(Constants.ACCOUNT_SOCKET_TIMEOUT, "120");
		data.putString(Constants.ACCOUNT_SYNC_PHONETIC_NAMES, "true");
		data.putString(Constants.ACCOUNT_AUTHTOKEN_TYPE, authtokenType);
		data.putString(Constants.ACCOUNT_NO_HOSTNAME_VERIFICATION, "false");
		data.putString(Constants.ACCOUNT_GROUP_TYPE, "categories");
		data.putString(Constants.ACCOUNT_PREEMPTIVE_AUTH, "true");
		data.putString(Constants.ACCOUNT_PERIODIC_SYNC, "true");

		// addAccountExplicitly returns false and changes nothing when the account already exists.
		// The setUserData and setPassword calls that follow still write the current values in that
		// case.
		accountManager.addAccountExplicitly(account, secret.toString(), data);
		accountManager.setUserData(account, Constants.ACCOUNT_ADDRESS_BOOK_URL, url);
		accountManager.setUserData(account, Constants.ACCOUNT_URL, url);
		accountManager.setUserData(account, Constants.ACCOUNT_USERNAME, username);
		accountManager.setUserData(account, Constants.ACCOUNT_READONLY, "false");
		accountManager.setUserData(account, Constants.ACCOUNT_SYNC_INTERVAL, "86400000"); // 24 hours
		accountManager.setUserData(account, Constants.ACCOUNT_SYNC_IM, "true");
		accountManager.setUserData(account, Constants.ACCOUNT_SYNC_RELATIONS, "true");
		accountManager.setUserData(account, Constants.ACCOUNT_SOCKET_TIMEOUT, "120");
		accountManager.setUserData(account, Constants.ACCOUNT_SYNC_PHONETIC_NAMES, "true");
		accountManager.setUserData(account, Constants.ACCOUNT_AUTHTOKEN_TYPE, authtokenType);
		accountManager.setUserData(account, Constants.ACCOUNT_NO_HOSTNAME_VERIFICATION, "false");
		accountManager.setUserData(account, Constants.ACCOUNT_PREEMPTIVE_AUTH, "true");
		accountManager.setUserData(account, Constants.ACCOUNT_GROUP_TYPE, "categories");
		accountManager.setUserData(account, Constants.ACCOUNT_PERIODIC_SYNC, "true");
		accountManager.setPassword(account, secret.toString());

		EvvaniaApplication.getInstance().scheduleSync();
		// Automatic sync and syncability follow the CardDAV preference, so a disabled preference
		// leaves the account in place but not syncing.
		toggleAndroidAccountSync(account, EvvaniaApplication.getPrefsHelper().isCarddavEnabled());

		return account;
	}

	/**
	 * Acts on the account that findSyncAccount returns, that is, the first account of the sync
	 * type.
	 */
	public static void toggleAndroidAccountSync(final boolean enable) {
		Account syncAccount = findSyncAccount(EvvaniaApplication.getInstance());
		toggleAndroidAccountSync(syncAccount, enable);
	}

	/**
	 * Both flags change together: true makes the contacts authority syncable (1) and automatic,
	 * false sets 0. The requestSync loops check getSyncAutomatically, so a disabled account is
	 * also skipped there.
	 */
	private static void toggleAndroidAccountSync(final Account account, final boolean enable) {
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, enable);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, enable ? 1 : 0);
	}

	/**
	 * Returns as soon as the thread starts. The carddav-ready preference is set on the calling
	 * thread before the background check has finished, whatever its result.
	 */
	public static void checkCredentials(final Context context, final String username) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// do the requests to the network in the background
				String url = String.format(EvvaniaApplication.getInstance().getConfig().getCarddavHost(), username);
				// Check if we can login to the CardDAV server with our login and password
				CardDav carddav = new CardDav(url);
				// An empty user-agent resource leaves the user agent unset on the CardDav client.
				String userAgent = context.getString(R.string.carddav_user_agent);
				if (!TextUtils.isEmpty(userAgent)) {
					carddav.setUserAgent(userAgent);
				}

				try {
					// Rebuilds the secret from the string that finishLogin saved and unprotects it
					// with the context before use. Any exception from this point through
					// authenticate lands in the catch and is only logged.
					String protectedSecret = EvvaniaApplication.getInstance().getPrefsHelper().getCarddavSecret();
					StoredSecret stored = new UserCredentialsSecret(protectedSecret);
					stored.unprotect(context);

					// authtokenType selects the scheme handler. Its provider must implement
					// IHttpClientAuthenticationHandlerFactory, otherwise the cast throws and the
					// catch logs the error.
					AuthSchemeHandler handler = AuthSchemeHandler.get(context, SyncHelper.authtokenType);

					AuthenticationProvider<?> authenticationProvider = handler.getAuthenticationProvider(context, stored);
					AuthenticationHandler<AbstractHttpClient> authHandler = ((IHttpClientAuthenticationHandlerFactory) authenticationProvider).getHttpClientAuthenticationHandler(context);

					// The sync requests below are reached only if authenticate returns without
					// throwing.
					carddav.authenticate(authHandler, true);

					AccountManager am = AccountManager.get(context);
					final Account[] accounts = am.getAccountsByType(context.getString(R.string.sync_account_type));
					Bundle options = new Bundle();
					options.putBoolean(Constants.REQUEST_AUTO_SYNC, true);
					// These options carry the carddav-ready flag, whereas ContactSyncService's
					// requests carry the enabled flag.
					options.putBoolean(ContactSyncAdapter.EXTRA_CARDDAV_READY, true);

					for (Account account : accounts) {
						if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
							ContentResolver.requestSync(account, ContactsContract.AUTHORITY, options);
						}
					}
				} catch (Exception e) {
					Log.e("checkCredentials", e);
				}
			}
		};
		t.start();
		EvvaniaApplication.getPrefsHelper().setCarddavReady(true);
	}
}
