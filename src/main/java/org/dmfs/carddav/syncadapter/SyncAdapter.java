package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.carddav.Config;
import org.dmfs.carddav.Constants;
import org.dmfs.carddav.core.R;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.ContactsSource;
import org.dmfs.contacts.GroupManager;
import org.dmfs.dav.CardDav;
import org.dmfs.log.Log;
import org.dmfs.sync.DefaultConflictResolver;
import org.dmfs.sync.Synchronator;
import org.dmfs.syncadapter.AbstractSyncAdapter;
import org.dmfs.vcardadapter.VCardSource;

/**
 * Syncs one CardDAV address book with the account's local contacts. The result tells the caller
 * whether the sync finished or another chunk remains.
 */
public class SyncAdapter extends AbstractSyncAdapter
{
	private final static String TAG = "org.dmfs.carddav.syncadapter.SyncAdapter";

	private final static int SYNC_LIMIT = 1000;

	/**
	 * These static flags are overwritten from account user data on each sync, so they hold the
	 * settings of the account synced last.
	 */
	public static boolean SYNC_PHONETIC_NAMES = false;

	public static boolean SYNC_IM = false;

	public static boolean SYNC_PHOTO = true;
	
	public static boolean SYNC_BDAY = false;

	public static boolean SYNC_RELATIONS = false;

	public static boolean NO_SPLIT_TYPES = false;
	
	public static String GROUP_TYPE = null;

	/**
	 * Constructor mainly used to initialize the configuration
	 */
	public SyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		// set up the configuration
		Config.setConfig(mContext);
	}
	
	@Override
	public boolean sync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult, AuthenticationHandler<AbstractHttpClient> auth) throws Exception
	{
		DisplayPhotoLoader.initInstance(mContext.getApplicationContext());
		
		String uri = mAccountManager.getUserData(account, Constants.ACCOUNT_ADDRESS_BOOK_URL);
		Log.v(TAG, "uri: " + uri);
		String username = mAccountManager.getUserData(account, Constants.ACCOUNT_USERNAME);

		// default to an empty sync token
		String synctoken = "";

		// only use the stored sync token if no full sync has been requested
		if (!Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_FULLSYNC)))
		{
			// May be null if no token has been stored. During a full sync the token stays empty,
			// so the server returns the complete set.
			synctoken = mAccountManager.getUserData(account, Constants.ACCOUNT_SYNC_TOKEN);
			Log.i(TAG, "using synctoken: " + synctoken);
		}

		// get settings
		boolean readOnly = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_READONLY));
		
		// Strict read-only only takes effect together with RO; see justUpdateSyncToken.
		boolean strictReadOnly = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_STRICT_READONLY));
		
		boolean preemptiveAuth = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_PREEMPTIVE_AUTH));
		SYNC_IM = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_SYNC_IM));
		SYNC_PHONETIC_NAMES = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_SYNC_PHONETIC_NAMES));
		SYNC_RELATIONS = Boolean.parseBoolean(mAccountManager.getUserData(account, Constants.ACCOUNT_SYNC_RELATIONS));
		
		GROUP_TYPE = mAccountManager.getUserData(account, Constants.ACCOUNT_GROUP_TYPE);
		
		// The group type is applied only when local writes are allowed.
		if(GROUP_TYPE != null && !readOnly)
		{
			GroupManager.setGroupType(mContext.getContentResolver(), GROUP_TYPE, account.type, account.name);
		}

		String policy = mAccountManager.getUserData(account, Constants.ACCOUNT_CONFLICT_POLICY);

		// try to get reduce sync set from extras bundle
		int syncSetReduce = extras.getInt(EXTRA_REDUCE_SYNC_SET);
		// getInt returns 0 when the extra is absent.
		Log.v(TAG, "sync set reduce: " + syncSetReduce);

		// by default we do not half the sync set
		if (syncSetReduce == 0)
		{
			// Clamp the reduction factor. 0 becomes 1 (chunk 1000), and anything above 500 becomes
			// 500 (chunk 2). For example, 4 gives chunks of 250.
			syncSetReduce = 1;
		}
		else if (syncSetReduce * 2 > SyncAdapter.SYNC_LIMIT)
		{
			syncSetReduce = 500;
		}

		if (syncSetReduce > 1)
		{
			Log.v(TAG, "reducing sync set by factor " + syncSetReduce);
		}
		// Prepared before any contacts are read or written below.
		GroupManager.prepareInstance(mContext, account.name, account.type);

		// perform sync
		Log.v(TAG, "Syncing " + uri + " " + username);
		CardDav dav = new CardDav(uri);

		// authenticate
		dav.authenticate(auth, preemptiveAuth);

		try {
			// parseInt throws on a missing or malformed value. In that case the connection keeps
			// its default timeout.
			dav.setSocketTimeout(Integer.parseInt(mAccountManager.getUserData(account, Constants.ACCOUNT_SOCKET_TIMEOUT)));
		} catch (Exception e) {
			Log.v(TAG, "could not set socket timeout: " + e.getMessage());
		}

		final String userAgent = mContext.getString(R.string.default_user_agent);
		if (!TextUtils.isEmpty(userAgent)) {
			dav.setUserAgent(userAgent);
		}

		if(! readOnly ){
			// set the dav write access
			dav.enableWriteAccess();
		} else {
			Log.v(TAG, "one-way-sync enabled - syncing read only");
		}

		String scheme = dav.getAuthScheme();
		Log.d(TAG, "authscheme: " + scheme);
		String storedScheme = "BASIC"; // TODO: add support for other auth schemes
		if (storedScheme.equalsIgnoreCase("BASIC"))
		{
			dav.enablePreemptiveAuthentication();
		}
		// get ab info
		dav.getAddressbookInfo();
		// get fresh changes

		if (!dav.supportsReport("sync-collection"))
		{
			/*
			 * Workaround for servers without sync-collection support: if the ctag
			 * equals the stored sync token, there are no remote changes
			 */
			String ctag = dav.getctag();
			// The stored token is the ctag saved by an earlier sync against such a server. A
			// matching ctag of two or more characters means nothing changed remotely.
			if (!TextUtils.isEmpty(ctag) && ctag.length() > 1 && ctag.equals(synctoken))
			{
				Log.i(TAG, "no changes on remote address book, faking sync-collection");
				// ctag is the same... no changes on remote folder
				dav.fakeEmptyChangeSet();
			}
			else
			{
				dav.loadResourceUpdates(synctoken);
			}
		}
		else
		{
			dav.loadResourceUpdates(synctoken);
		}

		// now call the sync engine
		ContactsManager cm = new ContactsManager(mContext, account.name, account.type);
		GroupManager gm = new GroupManager(mContext, account.name, account.type);

		// assign UIDs to local contacts
		if (!readOnly)
		{
			cm.assignUIDs();
		}

		// setup the sync source for androids address book (abstraction)
		ContactsSource cs = new ContactsSource(cm, gm);
		// setup the sync source for dav resource (abstraction)
		VCardSource vcardsource = new VCardSource(dav);

		// True only when both RO and SRO are set.
		boolean justUpdateSyncToken = (readOnly && strictReadOnly);

		// now do the sync
		Synchronator sync = new Synchronator(vcardsource, cs, readOnly, justUpdateSyncToken);
		// Chunk size and sync limit both equal 1000 divided by the reduction factor.
		sync.setChunkSize(SyncAdapter.SYNC_LIMIT / syncSetReduce);
		boolean terminated = false;
		// A policy of "server" or read-only mode uses resolver 1. Any other policy, including
		// null, uses resolver 2.
		if (TextUtils.equals(policy, "server") || readOnly)
		{
			// server wins, always the case if readOnly == true because only remote changes are applied
			terminated = sync.performSync(new DefaultConflictResolver(1), SyncAdapter.SYNC_LIMIT / syncSetReduce);
		}
		else
		{
			// do a 2 way sync
			terminated = sync.performSync(new DefaultConflictResolver(2), SyncAdapter.SYNC_LIMIT / syncSetReduce);
		}

		// If the account was removed, nothing is committed and the sync reports itself finished.
		if (!accountExists(account))
		{
			Log.w(TAG, "account has been removed during sync, not committing changes");
			terminated = true;
		}
		else
		{

			// and commit those changes
			sync.commitUpdates();
			gm.commitMembers();

			// finish by closing the dav connection
			dav.close();

			if (!accountExists(account))
			{
				Log.w(TAG, "account has been removed during commit, not storing sync token");
				terminated = true;
			}
			else
			{
				// Now only update sync token if this is not a intermediate chunk, see comment below
				String newSynctoken = "";
				// A false result means more chunks follow. The token is kept unchanged until the
				// last chunk.
				if (terminated)
				{
					// Servers without sync-collection get their ctag stored instead. The ctag
					// check above compares against it on the next sync.
					if (dav.supportsReport("sync-collection"))
					{
						newSynctoken = dav.getSyncToken();
					}
					else
					{
						newSynctoken = dav.getctag();
					}
					mAccountManager.setUserData(account, Constants.ACCOUNT_SYNC_TOKEN, newSynctoken);
					Log.i(TAG, "storing synctoken: " + newSynctoken);
				}
				// sync photos
				PhotoSyncService.syncPhotos(mContext, account);

				// we do not store the sync token if this was not the last chunk
				// this is necessary because of a undetermined behavior that occurs when the next report is done with
				// something different than the sync-token obtained at the start of a chunked sync

				// reset the full sync flag after the last chunk, so each chunk of a full sync uses the empty token
				if (terminated)
				{
					mAccountManager.setUserData(account, Constants.ACCOUNT_FULLSYNC, "false");
				}
			}
		}
		// True when the sync is complete or the account is gone; false when another chunk is
		// needed.
		return terminated;
	}
}
