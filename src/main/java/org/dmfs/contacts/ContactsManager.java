/*
 * Reads and writes the raw contacts and their data rows of one sync account through the contacts
 * provider. Queries feed each row to a ContactLoaderCallback. Edits go through ContactEditor
 * objects that share batches of provider operations, and those batches run only when commit() is
 * called. assignUIDs() should run before dirty contacts are exported, so that each one carries a
 * UID in SYNC2 and in the SYNC4 column of its group memberships.
 */
package org.dmfs.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dmfs.carddav.core.R;
import org.dmfs.log.Log;

public class ContactsManager implements IContactSource
{
	/**
	 * A batch is rotated only once it holds more than this many operations, so it can grow past
	 * 400 by whatever one editor adds.
	 */
	private static final int MAX_BATCH_OPERATIONS = 400;

	private final Context mContext;
	private final ContentResolver mContentResolver;
	/**
	 * Filled batches wait here in creation order until commit() runs them.
	 */
	private List<BatchOperations> mBatchOperations = new ArrayList<BatchOperations>();
	private BatchOperations mContactsBatchOperation;
	private final String mAccountName;
	private final String mAccountType;

	/**
	 * Static and overwritten by every construction, so the most recently built manager decides the
	 * format for all users.
	 */
	public static String dateFormat;

	private final Uri mDataEntityUri;
	private final Uri mRawEntityUri;

	private final static String TAG = "org.dmfs.contacts.ContactsManager";


	public ContactsManager(Context context, String accountName, String accountType)
	{
		mAccountName = accountName;
		mAccountType = accountType;

		mContext = context;
		mContentResolver = mContext.getContentResolver();

		// Both URIs limit queries to this account and mark the caller as a sync adapter, so the
		// provider does not set the dirty flag again for changes made here.
		mRawEntityUri =
			ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		mDataEntityUri =
			Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		mContactsBatchOperation = new BatchOperations(mContentResolver, ContactsContract.AUTHORITY);

		// This file name is the one the framework uses for the app's default preferences, so the
		// setting made in the settings screen is the one read here.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        dateFormat = prefs.getString("date_format", context.getString(R.string.default_date_format));

	}

	@Override
	public void loadContacts(ContactLoaderCallback callback)
	{
		// The callback reads columns in this projection order: _ID, SOURCE_ID, SYNC1, SYNC2,
		// DIRTY, STARRED, DELETED.
		Cursor c =
			mContentResolver.query(mRawEntityUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2,
				RawContacts.DIRTY, RawContacts.STARRED, RawContacts.DELETED }, null, null, null);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					callback.loadRawContactFromCursor(c);
				}
			}
			finally
			{
				c.close();
			}
		}

	}

	@Override
	public boolean loadContact(long localId, ContactLoaderCallback callback)
	{
		// The RAW_CONTACT_ID column is shared by all data rows, so this returns every data row of
		// the raw contact, whatever its MIME type.
		Cursor c = mContentResolver.query(mDataEntityUri, null, GroupMembership.RAW_CONTACT_ID + "=?", new String[] { Long.toString(localId) }, null);

		if (c == null)
		{
			return false;
		}
		try
		{
			if (c.moveToFirst())
			{
				do
				{
					callback.loadEntityFromCursor(c);
				}
				while (c.moveToNext());
				// Returns true only if at least one data row was passed to the callback.
				return true;
			}
			return false;

		}
		finally
		{
			c.close();
		}
	}

	private BatchOperations getBatchOperations()
	{
		// The check happens only when an editor is requested, so all operations of one editor stay
		// in the same batch.
		if (mContactsBatchOperation.size() > MAX_BATCH_OPERATIONS)
		{
			mBatchOperations.add(mContactsBatchOperation);
			mContactsBatchOperation = new BatchOperations(mContentResolver, ContactsContract.AUTHORITY);
		}
		return mContactsBatchOperation;
	}

	@Override
	public ContactEditor getContactEditor()
	{
		return new ContactEditor(mAccountName, mAccountType, getBatchOperations());
	}

	@Override
	public ContactEditor getContactEditor(long localId)
	{
		return new ContactEditor(mAccountName, mAccountType, localId, getBatchOperations());
	}

	@Override
	public ContactEditor getContactEditor(String vcardUrl)
	{
		return new ContactEditor(mAccountName, mAccountType, vcardUrl, getBatchOperations());
	}


	/**
	 * Makes sure every dirty, non-deleted contact has a valid source URL and UID. A contact
	 * lacking either gets a new random UID, written to its SYNC2 and to SYNC4 of all its group
	 * membership rows. A second pass fills SYNC4 on membership rows that are still empty, using
	 * the UIDs of the contacts that kept theirs.
	 */
	public void assignUIDs()
	{
		// assign UIDs to dirty contacts that don't have a valid source and UID yet
		long start = System.currentTimeMillis();
		Cursor c = mContentResolver.query(mRawEntityUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2,
			RawContacts.DIRTY, RawContacts.DELETED }, RawContacts.DELETED + "=0 and " + RawContacts.DIRTY + "=1", null, null);
		if (c != null)
		{
			Map<Long, String> idmap = new HashMap<Long, String>();
			try
			{
				ContentValues values = new ContentValues();
				ContentValues membershipValues = new ContentValues();
				while (c.moveToNext())
				{
					Long id = c.getLong(0);
					String base64Source = c.getString(1);
					String source = null;
					// A source that fails to decode, or does not start with "http", counts as
					// missing, so the contact is given a new UID.
					if (!TextUtils.isEmpty(base64Source))
					{
						try
						{
							// source is base-64 encoded
							source = new String(Base64.decode(base64Source, Base64.URL_SAFE | Base64.NO_WRAP));
							try
							{
								if (!source.startsWith("http"))
								{
									source = null;
								}

							}
							catch (Exception e2)
							{
								source = null;
							}
						}
						catch (Exception e)
						{
							source = null;
						}
					}

					String uid = c.getString(3);
					if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(uid))
					{
						// all good
						idmap.put(id, uid);
					}
					else
					{
						// create a new UID

						uid = UUID.randomUUID().toString();
						// The two ContentValues objects are reused; each put overwrites the only
						// key they hold.
						values.put(RawContacts.SYNC2, uid);
						int count = mContentResolver.update(ContentUris.withAppendedId(mRawEntityUri, id), values, null, null);
						Log.v(TAG, "setting uid " + uid + " for " + count + "contacts");
						membershipValues.put(Data.SYNC4, uid);
						count =
							mContentResolver.update(mDataEntityUri, membershipValues, GroupMembership.RAW_CONTACT_ID + "=" + id + " and "
								+ ContactsContract.Data.MIMETYPE + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE });
						Log.v(TAG, "updated memberships: " + count);
					}
				}
			}
			finally
			{
				c.close();
			}

			// Membership rows of contacts that got a new UID were already updated above. This
			// catches rows of contacts that already had a valid UID but whose memberships carry no
			// SYNC4 yet.
			c =
				mContentResolver.query(mDataEntityUri, new String[] { GroupMembership._ID, GroupMembership.RAW_CONTACT_ID,
					Data.SYNC4 }, GroupMembership.MIMETYPE + "=? and (" + Data.SYNC4 + " is null or "
					+ Data.SYNC4 + "=?)", new String[] { GroupMembership.CONTENT_ITEM_TYPE, "" }, null);

			if (c == null)
			{
				Log.v(TAG, "c2 = null; time to update uids: " + (System.currentTimeMillis() - start) + " ms");
				return;
			}
			try
			{
				ContentValues membershipValues = new ContentValues();
				while (c.moveToNext())
				{
					Long rowid = c.getLong(0);
					Long id = c.getLong(1);
					// Rows of contacts that are not dirty, or that are deleted, are not in idmap
					// and stay untouched.
					if (idmap.containsKey(id))
					{
						membershipValues.put(Data.SYNC4, idmap.get(id));
						int count =
							mContentResolver.update(mDataEntityUri, membershipValues, Data._ID + "=" + rowid + " and " + ContactsContract.Data.MIMETYPE + "=?",
								new String[] { GroupMembership.CONTENT_ITEM_TYPE });
						Log.v(TAG, "updated memberships: " + count);
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		Log.v(TAG, "time to update uids: " + (System.currentTimeMillis() - start) + " ms");
	}

	public void commit()
	{
		for (BatchOperations bo : mBatchOperations)
		{
			bo.execute();
		}
		mBatchOperations.clear();
		// The current batch is run last and stays the active batch for editors created afterwards.
		mContactsBatchOperation.execute();

	}

}
