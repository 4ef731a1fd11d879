/*
 * Keeps a local SQLite table of group memberships that could not yet be written to the contacts
 * provider, and writes them when asked. Clients add rows through the pending_memberships URI. A
 * query on the trigger_flush URI reads those rows, looks up each row's group account in
 * ContactsContract.Groups and its raw contact by SYNC2, and batches GroupMembership data inserts
 * as a sync adapter. After the batch runs, rows that were written and rows whose group is unknown
 * or owned by another account are deleted; rows whose contact does not exist yet stay for a later
 * flush.
 */
package org.dmfs.contacts.providers;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log;

/**
 * Serves query, insert and delete; update always throws.
 */
public final class PendingMembershipProvider extends ContentProvider {
	/**
	 * Logging tag
	 */
	private static final String TAG = "PendingMembershipProvider";

	/**
	 * vnd...contacts.pending_membership
	 */
	private static final String MIME_TYPE_PENDING_MEMBERSHIP_LIST_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.org.dmfs.contacts.pending_membership";

	/**
	 * vnd...contacts.pending_membership_trigger_flush
	 */
	private static final String MIME_TYPE_TRIGGER_FLUSH_LIST_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.org.dmfs.contacts.pending_membership_trigger_flush";

	/**
	 * {@link #uriMatcher} mapper ID for pending memberships
	 */
	private static final int PENDING_MEMBERSHIPS = 1;

	/**
	 * {@link #uriMatcher} mapper ID for trigger flush
	 */
	private static final int TRIGGER_FLUSH = 2;

	/**
	 * Binds tables(/views) to URIs
	 */
	private UriProvider uris;

	/**
	 * Matches URIs to mapper IDs internally
	 */
	private UriMatcher uriMatcher;

	/**
	 * SQLite DB access
	 */
	private SQLiteDatabase mPendingMembershipDb;

	@Override
	public boolean onCreate() {
		final Context context = getContext();

		/* prepare database access */
		PendingMembershipDatabaseHelper dbHelper = new PendingMembershipDatabaseHelper(context);
		this.mPendingMembershipDb = dbHelper.getWritableDatabase();

		/* prepare URI handling */
		this.uris = PendingMembershipContract.getUriProvider(getContext());
		// Both paths are registered under the package-derived authority from the shared contract
		// UriProvider, so client URIs built from getUriProvider match here; anything else gives
		// NO_MATCH and every operation rejects it.
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		this.uriMatcher.addURI(this.uris.authority, PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, PENDING_MEMBERSHIPS);
		this.uriMatcher.addURI(this.uris.authority, PendingMembershipContract.TriggerFlush.CONTENT_URI_PATH, TRIGGER_FLUSH);

		// Reports success only if a writable database was obtained.
		return this.mPendingMembershipDb != null;
	}

	/**
	 * Builds a lookup from each contacts group's row ID to the account that owns it, in one query
	 * over ContactsContract.Groups. Returns an empty map if the query yields no cursor.
	 */
	public Map<Long, Account> getGroupMap() {
		Map<Long, Account> groups = new HashMap<Long, Account>();
		Cursor c = getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID,
				ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, }, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					Long id = c.getLong(0);
					String account_name = c.getString(1);
					String account_type = c.getString(2);

					// Groups with a null or empty account name or type are left out, so pending
					// rows that point at them are treated as unknown groups during a flush.
					if (id != null && account_name != null && account_name.length() != 0 && account_type != null && account_type.length() != 0) {
						groups.put(id, new Account(account_name, account_type));
					}
				}
			} finally {
				c.close();
			}
		}

		return groups;
	}

	/**
	 * Finds the raw contact in the given account whose SYNC2 equals contact_uid and returns its
	 * row ID. If several match, the first returned row wins; with no match or no cursor the result
	 * is -1.
	 */
	private long resolveContact(String contact_uid, Account account) {
		Cursor c = getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE,
						ContactsContract.RawContacts.SYNC2 }, ContactsContract.RawContacts.SYNC2 + "=? and " + ContactsContract.RawContacts.ACCOUNT_NAME
						+ "=? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] { contact_uid, account.name, account.type }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * For pending_memberships this is a plain table query. For trigger_flush it runs the flush as
	 * a side effect and returns null, and the caller's selection limits which pending rows are
	 * processed.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (this.uriMatcher.match(uri)) {
		case PENDING_MEMBERSHIPS:
			Cursor cursor = this.mPendingMembershipDb.query(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, projection, selection,
					selectionArgs, null, null, sortOrder);

			if (cursor != null) {
				// Binds the cursor to the request URI, so the notifyChange calls in insert and
				// delete can refresh it.
				cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
			}

			return cursor;
		case TRIGGER_FLUSH:
			long startms = System.currentTimeMillis();
			Log.v(TAG, "writing memberships");
			// The group map is read once per flush and reused for every pending row.
			Map<Long, Account> groups = getGroupMap();
			Cursor c = mPendingMembershipDb.query(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, new String[] {
					PendingMembershipContract.PendingMemberships._ID, PendingMembershipContract.PendingMemberships.GROUP_ID,
					PendingMembershipContract.PendingMemberships.CONTACT_UID, PendingMembershipContract.PendingMemberships.GROUP_TYPE,
					PendingMembershipContract.PendingMemberships.ACCOUNT_NAME, PendingMembershipContract.PendingMemberships.ACCOUNT_TYPE, }, selection,
					selectionArgs, null, null, null);
			if (c != null) {
				{
					List<Long> deletes = new ArrayList<Long>();

					BatchOperations ops = new BatchOperations(getContext().getContentResolver(), ContactsContract.AUTHORITY);

					try {
						while (c.moveToNext()) {
							Long rowid = c.getLong(0);
							Long groupid = c.getLong(1);
							String contact_uid = c.getString(2);
							String group_type = c.getString(3);
							String account_name = c.getString(4);
							String account_type = c.getString(5);
							Account account = groups.get(groupid);
							// An insert is built only if the row's group still exists and that
							// group's account equals the account stored in the row; otherwise the
							// row is just queued for deletion.
							if (account != null && account.name.equals(account_name) && account.type.equals(account_type)) {
								long rawcontact = resolveContact(contact_uid, account);
								/* keep the pending row until the contact exists */
								if (rawcontact >= 0) {
									// The account and caller_is_syncadapter query parameters make
									// the contacts provider treat this insert as coming from that
									// account's sync adapter.
									ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI
											.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account_name)
											.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account_type)
											.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
									builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
									// For example, a row with group_id 7 whose group belongs to
									// the row's account, and whose uid resolves to raw contact 42,
									// becomes a GroupMembership row linking raw contact 42 to
									// group 7.
									builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawcontact);
									builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupid);
									// SYNC4 and SYNC3 keep the contact uid and group type on the
									// new membership row.
									builder.withValue(ContactsContract.Data.SYNC4, contact_uid);
									builder.withValue(ContactsContract.Data.SYNC3, group_type);
									Log.v(TAG, "adding " + contact_uid + "(" + rawcontact + ") to group " + groupid);
									ops.add(builder.build());
									deletes.add(rowid);
								}
							} else {
								deletes.add(rowid);
							}
						}
					} finally {
						c.close();
					}
					Log.v(TAG, "writing memberships execute");
					// All inserts run in one BatchOperations call before any pending row is
					// deleted. If execute throws, the deletes below are skipped and every row
					// stays for the next flush.
					ops.execute();
					// Rows are deleted one at a time by _id; an id that is already gone deletes
					// nothing.
					for (Long delete : deletes) {
						mPendingMembershipDb.delete(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, "_id=" + delete, null);
					}
				}
			}
			Log.v(TAG, "writing memberships done in " + (System.currentTimeMillis() - startms) + " ms");
			break;
		default:
			throw new UnsupportedOperationException("query not allowed on " + uri);
		}

		// Only a trigger_flush gets here, and it returns no cursor.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (this.uriMatcher.match(uri)) {
		case PENDING_MEMBERSHIPS:
			int result = this.mPendingMembershipDb.delete(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, selection, selectionArgs);
			// Observers of the request URI are notified even when no row was removed.
			this.getContext().getContentResolver().notifyChange(uri, null);

			return result;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (this.uriMatcher.match(uri)) {
		case PENDING_MEMBERSHIPS:
			Log.v(TAG, "inserting pending ms " + values.getAsString(PendingMembershipContract.PendingMemberships.CONTACT_UID));
			long rowId = this.mPendingMembershipDb.insert(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, null, values);
			// An insert result of -1 means it failed. The code then looks for an existing row that
			// matches the remaining values and returns its ID, so inserting the same membership
			// twice gives back the existing row instead of an error.
			if (rowId == -1) {
				/* insert failed, look up the existing row with the same values */
				values.remove(PendingMembershipContract.PendingMemberships.GROUP_TYPE);
				boolean first = true;
				StringBuilder selection = new StringBuilder();
				String[] selectionArgs = new String[values.size()];
				int index = 0;
				// Builds one key=? condition per remaining value, joined by and, in the map's
				// iteration order. For example, {group_id=7, contact_uid=x} gives "group_id=? and
				// contact_uid=? " with args {"7","x"}.
				for (Map.Entry<String, Object> value : values.valueSet()) {
					if (!first) {
						selection.append(" and ");
					}
					first = false;
					selection.append(value.getKey()).append("=? ");
					selectionArgs[index++] = value.getValue().toString();
				}
				Cursor c = mPendingMembershipDb.query(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH, new String[] {
						PendingMembershipContract.PendingMemberships._ID }, selection.toString(), selectionArgs, null, null, null);
				if (c != null && c.moveToFirst()) {
					rowId = c.getLong(0);
				}
				if (c != null) {
					c.close();
				}
			}
			Uri result_uri = this.uris.getUri(PendingMembershipContract.PendingMemberships.CONTENT_URI_PATH);
			// Fails when neither the insert nor the lookup produced a row, or when the UriProvider
			// has no URI for the table.
			if (rowId < 0 || result_uri == null) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			// Appends the ID of the new or existing row, e.g. .../pending_memberships/12.
			result_uri = ContentUris.withAppendedId(result_uri, rowId);

			/* notify observers about changes */
			this.getContext().getContentResolver().notifyChange(result_uri, null);

			return result_uri;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Pending rows are only added or removed, never changed.
		throw new UnsupportedOperationException("update not allowed");
	}

	/**
	 * Both matched URIs report a directory MIME type; unmatched URIs throw.
	 */
	@Override
	public String getType(Uri uri) {
		String mimeType;

		switch (this.uriMatcher.match(uri)) {
		case PENDING_MEMBERSHIPS:
			mimeType = MIME_TYPE_PENDING_MEMBERSHIP_LIST_DIR;
			break;
		case TRIGGER_FLUSH:
			mimeType = MIME_TYPE_TRIGGER_FLUSH_LIST_DIR;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return mimeType;
	}
}
