/*
 * Turns edits of one raw contact into operations queued on a shared BatchOperations. The raw
 * contact is found by id when known, otherwise by its encoded source id, or it is created in the
 * same batch and referenced by the index of its insert. Data-row builders of one kind can be
 * shared so several entities fill one row: the first addEntityBuilder queues it, and later calls
 * overwrite that slot with the builder's fuller state. Nothing is written until the owner executes
 * the batch.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Queues the changes of one raw contact and its data rows into a {@link BatchOperations} as the sync adapter of the account.
 * 
 */
public class ContactEditor
{
	private final String mAccountName;
	private final String mAccountType;
	private final BatchOperations mBatchOperations;

	/**
	 * The raw contact id or -1 if the raw contact is not known by id.
	 */
	private final long mRawContactId;

	/**
	 * The source of the raw contact if it is known by source only.
	 */
	private final String mSource;

	/**
	 * Index of the operation that creates the raw contact, -1 if there is none.
	 */
	private int mBackReference = -1;

	/**
	 * Builders shared by several entities that write one data row, e.g. all names write the "StructuredName" row.
	 */
	private final Map<String, ContentProviderOperation.Builder> mKindBuilders = new HashMap<String, ContentProviderOperation.Builder>();

	/**
	 * Batch index of every shared builder that has already been queued.
	 */
	private final Map<ContentProviderOperation.Builder, Integer> mQueuedKindBuilders = new IdentityHashMap<ContentProviderOperation.Builder, Integer>();

	/**
	 * Both URIs carry the account and the sync-adapter flag, so the provider does not mark changed
	 * rows dirty, and deletes remove rows instead of flagging them.
	 */
	private final Uri mRawContactsUri;
	private final Uri mDataUri;


	public ContactEditor(String accountName, String accountType, BatchOperations batchOperations)
	{
		this(accountName, accountType, Contact.NO_ID, null, batchOperations);
	}


	public ContactEditor(String accountName, String accountType, long rawContactId, BatchOperations batchOperations)
	{
		this(accountName, accountType, rawContactId, null, batchOperations);
	}


	public ContactEditor(String accountName, String accountType, String source, BatchOperations batchOperations)
	{
		this(accountName, accountType, Contact.NO_ID, source, batchOperations);
	}


	private ContactEditor(String accountName, String accountType, long rawContactId, String source, BatchOperations batchOperations)
	{
		mAccountName = accountName;
		mAccountType = accountType;
		mRawContactId = rawContactId;
		mSource = source;
		mBatchOperations = batchOperations;
		mRawContactsUri = syncAdapterUri(RawContacts.CONTENT_URI);
		mDataUri = syncAdapterUri(Data.CONTENT_URI);
	}


	private Uri syncAdapterUri(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	private static String encodeSource(String source)
	{
		// Sources are stored Base64-encoded, URL-safe and without line breaks, so every selection
		// on SOURCE_ID must encode the same way before comparing.
		return source == null ? null : Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}


	/**
	 * Returns a builder limited to this raw contact.
	 */
	private ContentProviderOperation.Builder selectRawContact(ContentProviderOperation.Builder builder)
	{
		if (mRawContactId != Contact.NO_ID)
		{
			return builder.withSelection(RawContacts._ID + "=?", new String[] { Long.toString(mRawContactId) });
		}
		return builder.withSelection(RawContacts.SOURCE_ID + "=?", new String[] { encodeSource(mSource) });
	}


	/**
	 * Queue the creation of a new raw contact. Data rows added afterwards refer to it.
	 */
	public void createContact(String source, String etag, String uid)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mRawContactsUri);
		builder.withValue(RawContacts.ACCOUNT_NAME, mAccountName);
		builder.withValue(RawContacts.ACCOUNT_TYPE, mAccountType);
		builder.withValue(RawContacts.SOURCE_ID, encodeSource(source));
		// SYNC1 holds the etag and SYNC2 the UID, the same columns updateContact writes.
		builder.withValue(RawContacts.SYNC1, etag);
		builder.withValue(RawContacts.SYNC2, uid);
		// Data rows requested afterwards point at this insert's result by index; the index holds
		// only until the batch is executed, since execute empties the queue.
		mBackReference = mBatchOperations.add(builder.build());
	}


	/**
	 * Queue an update of source, etag and (if not <code>null</code>) UID of the raw contact and mark it as not dirty.
	 */
	public void updateContact(String source, String etag, String uid)
	{
		ContentProviderOperation.Builder builder = selectRawContact(ContentProviderOperation.newUpdate(mRawContactsUri));
		builder.withValue(RawContacts.SOURCE_ID, encodeSource(source));
		builder.withValue(RawContacts.SYNC1, etag);
		// A null UID leaves the stored one untouched instead of clearing it.
		if (uid != null)
		{
			builder.withValue(RawContacts.SYNC2, uid);
		}
		// DIRTY 0 records the contact as in step with the server.
		builder.withValue(RawContacts.DIRTY, 0);
		mBatchOperations.add(builder.build());
	}


	/**
	 * Queue the removal of the raw contact and its data rows.
	 */
	public void deleteContact()
	{
		// With neither id nor source there is nothing to select, so nothing is queued.
		if (mRawContactId != Contact.NO_ID || mSource != null)
		{
			mBatchOperations.add(selectRawContact(ContentProviderOperation.newDelete(mRawContactsUri)).build());
		}
	}


	/**
	 * Queue the removal of a data row.
	 */
	public void deleteEntity(long rowId)
	{
		// The row is addressed by its id alone, with no check that it belongs to this raw contact.
		mBatchOperations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(mDataUri, rowId)).build());
	}


	/**
	 * Returns a builder for a new data row of this raw contact.
	 */
	public ContentProviderOperation.Builder getEntityBuilder()
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mDataUri);
		// A contact created in this batch takes precedence, and its new id is filled in when the
		// batch is applied. Otherwise the known id is used, and a contact known only by source
		// cannot get data rows.
		if (mBackReference >= 0)
		{
			builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
		}
		else if (mRawContactId != Contact.NO_ID)
		{
			builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
		}
		else
		{
			throw new IllegalStateException("no raw contact to add data to");
		}
		return builder;
	}


	/**
	 * Returns a builder to update the data row with the given id.
	 */
	public ContentProviderOperation.Builder getEntityBuilder(long rowId)
	{
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(mDataUri, rowId));
	}


	/**
	 * Returns the builder for a new data row of the given kind, the same one for every entity of this kind.
	 */
	public ContentProviderOperation.Builder getEntityBuilder(String kind)
	{
		ContentProviderOperation.Builder builder = mKindBuilders.get(kind);
		// The kind alone is the key, so every caller asking for the same kind gets one insert
		// builder and therefore one row.
		if (builder == null)
		{
			builder = getEntityBuilder();
			mKindBuilders.put(kind, builder);
		}
		return builder;
	}


	/**
	 * Returns the builder to update the data row with the given id, the same one for every entity of this kind.
	 */
	public ContentProviderOperation.Builder getEntityBuilder(long rowId, String kind)
	{
		// Update builders are keyed by kind and row, e.g. "StructuredName:42", so different rows
		// of one kind keep separate builders.
		String key = kind + ":" + rowId;
		ContentProviderOperation.Builder builder = mKindBuilders.get(key);
		if (builder == null)
		{
			builder = getEntityBuilder(rowId);
			mKindBuilders.put(key, builder);
		}
		return builder;
	}


	/**
	 * Queue the operation of a builder. A shared builder is queued once and replaced by its current state when it's added again.
	 */
	public void addEntityBuilder(ContentProviderOperation.Builder builder)
	{
		// Say a name entity first queues the shared builder at index 5, and a second entity then
		// adds more values to it. This call rebuilds the builder into index 5, so the one row gets
		// both sets of values.
		Integer index = mQueuedKindBuilders.get(builder);
		if (index != null)
		{
			mBatchOperations.set(index, builder.build());
		}
		else if (mKindBuilders.containsValue(builder))
		{
			// The first queueing of a shared builder records its index for later overwrites.
			mQueuedKindBuilders.put(builder, mBatchOperations.add(builder.build()));
		}
		else
		{
			// An unshared builder is queued again on every call, so calling twice makes two
			// operations.
			mBatchOperations.add(builder.build());
		}
	}
}
