package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * Display name of a contact.
 * 
 */
public class ContactDisplayName extends ContactEntity implements SyncDisplayName
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactDisplayName";
	public final static String MIMETYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	/**
	 * No initializer: copyFrom fills this during the super constructor, and an initializer would
	 * run afterwards.
	 */
	private String mDisplayName;


	/**
	 * Creates a display name entry from a {@link SyncDisplayName} entity.
	 * 
	 * @param displayName
	 * @throws Exception
	 */
	public ContactDisplayName(SyncEntity displayName) throws Exception
	{
		super(displayName);
	}


	/**
	 * Creates a display name entry from a contacts cursor.
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	public ContactDisplayName(Cursor cursor) throws Exception
	{
		// test if this entity is really a display name resource
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// get row id
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

		// try to get display name
		mDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		// Given and family name are joined without a separator, so "Ann" and "Lee" give "AnnLee".
		if (TextUtils.isEmpty(mDisplayName))
		{
			// when display name was not set try to load first and last name
			String given = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			String family = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			// a missing part adds nothing
			mDisplayName = (given == null ? "" : given) + (family == null ? "" : family);
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncDisplayName;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Removal only blanks DISPLAY_NAME; the StructuredName row and its other fields stay.
		if (mRemoved)
		{
			// clear name
			ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, "StructuredName");
			// display name is a data field in StructuredName
			entityBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "");
			editor.addEntityBuilder(entityBuilder);
			mRemoved = false;
			mModified = false;
			return true;
		}

		// There is no mModified check: every commit queues a write and returns true, even when
		// nothing changed.
		ContentProviderOperation.Builder entityBuilder = null;
		if (mRowId == UNASSIGNED_ID)
		{
			// create a new StructuredName resource
			entityBuilder = editor.getEntityBuilder("StructuredName");

		}
		else if (mRowId == UNKNOWN_ID)
		{
			throw new IOException("can not update new entry");
		}
		else
		{
			// update existing StructuredName resource
			entityBuilder = editor.getEntityBuilder(mRowId, "StructuredName");
		}

		entityBuilder.withValue(ContactsContract.RawContacts.Data.MIMETYPE, MIMETYPE);
		// display name is a data field in StructuredName
		entityBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mDisplayName);
		// save the entity
		editor.addEntityBuilder(entityBuilder);
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// Unlike the date entities, a null name is taken and still marks the entity modified.
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		return SyncDisplayName.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, but null and "" as different.
		return sourceEquals(entity) &&
		// check if both display names are identical
				TextUtils.equals(mDisplayName, ((SyncDisplayName) entity).getDisplayName());

	}


	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}
}
