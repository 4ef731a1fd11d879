/*
 * Maps the phonetic middle name held in a structured-name data row to the SyncPhoneticMiddleName
 * interface and back. The row is shared with the other structured-name entities, so every builder
 * request carries KIND, and removal clears only this entity's column. An instance comes either
 * from a cursor row or from copyFrom during the superclass constructor, which marks it modified.
 * While SyncAdapter.SYNC_PHONETIC_NAMES is false, commit writes nothing. Because the source is the
 * same constant for every instance, any two compatible entities pair up, and isInSync decides by
 * comparing the value.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;

/**
 * Phonetic middle name of a contact.
 * 
 */
public class ContactPhoneticMiddleName extends ContactEntity implements SyncPhoneticMiddleName
{
	/**
	 * This is the structured-name MIME type, shared with the other entities of this row, so the
	 * MIME check alone does not tell them apart.
	 */
	public final static String MIMETYPE = StructuredName.CONTENT_ITEM_TYPE;
	/**
	 * The kind of the data row this entity shares with the other entities of the same row.
	 */
	private final static String KIND = "StructuredName";
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mPhoneticMiddleName;


	public ContactPhoneticMiddleName(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactPhoneticMiddleName(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here first.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactPhoneticMiddleName");
		}
		// The row id lets commit update or clear this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mPhoneticMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
		// A name row without a phonetic middle name yields no entity, because an empty value is
		// refused rather than loaded.
		if (TextUtils.isEmpty(mPhoneticMiddleName))
		{
			throw new IOException("empty ContactPhoneticMiddleName");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncPhoneticMiddleName;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			// The flags are left untouched, so pending changes are written by a later commit once
			// the switch is on.
			return false;
		}
		// Returns true only when an operation was queued on the editor.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// the row is shared with other entities, so only this entity's values are cleared
				ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, KIND);
				// Only this column is set to null, so the other names in the same row keep their
				// values.
				entityBuilder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, null);
				editor.addEntityBuilder(entityBuilder);
				// Both flags are reset, so a removed entity reports no pending change afterwards.
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID queues a new row, UNKNOWN_ID is refused, and any other id updates that
			// row; each call carries KIND.
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder(KIND);
			}
			else if (mRowId == UNKNOWN_ID)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId, KIND);
			}

			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			// Only the phonetic middle name is written, so the other columns of the shared row are
			// left as they are.
			entityBuilder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, mPhoneticMiddleName);
			editor.addEntityBuilder(entityBuilder);
			// The flag is cleared only after the builder is queued, so a throw above leaves the
			// change pending.
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// The cast throws ClassCastException for any other type; isCompatible is the matching
		// check.
		SyncPhoneticMiddleName other = (SyncPhoneticMiddleName) entity;
		mPhoneticMiddleName = other.getPhoneticMiddleName();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		// With no value in the source, two phonetic middle names with different text still match,
		// and isInSync then reports them out of sync.
		return SyncPhoneticMiddleName.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		// The type is checked first, so no other kind can match on an equal class-name string.
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The cast runs only after sourceEquals has confirmed the type; TextUtils.equals counts
		// two nulls as equal.
		return sourceEquals(entity)
			&& TextUtils.equals(mPhoneticMiddleName, ((SyncPhoneticMiddleName) entity).getPhoneticMiddleName());
	}


	@Override
	public String getPhoneticMiddleName()
	{
		return mPhoneticMiddleName;
	}
}
