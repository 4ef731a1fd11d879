/*
 * Converts one email data row to and from the sync model. An entity is loaded from a provider
 * cursor or copied from another SyncEmail, and commit queues one insert, update or delete on a
 * ContactEditor. getSource identifies the email by its address alone, and isInSync also compares
 * type and label.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;

/**
 * E-mail address of a contact.
 * 
 */
public class ContactEmail extends ContactEntity implements SyncEmail
{
	public final static String MIMETYPE = Email.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mAddress;
	private int mType;
	private String mLabel;


	public ContactEmail(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds are refused with an {@link IOException}.
	 */
	public ContactEmail(Cursor cursor) throws Exception
	{
		// The MIME type column must exist; the other columns are looked up with plain
		// getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactEmail");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mAddress = cursor.getString(cursor.getColumnIndex(Email.ADDRESS));
		mType = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndex(Email.LABEL));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncEmail;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns false when nothing changed; a removal takes priority and deletes the stored row
		// id.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID gets a builder for a new row, UNKNOWN_ID throws, and any other id
			// updates that row.
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == UNKNOWN_ID)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}

			// All three columns are written, nulls included, so values missing on the other side
			// are cleared.
			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(Email.ADDRESS, mAddress);
			entityBuilder.withValue(Email.TYPE, mType);
			entityBuilder.withValue(Email.LABEL, mLabel);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncEmail other = (SyncEmail) entity;
		mAddress = other.getAddress();
		mType = other.getType();
		mLabel = other.getLabel();
		// Marked for commit even when the copied values equal the current ones.
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		// Only the address counts here: changing work to home keeps the source, while two
		// addresses that differ only in letter case are different sources, because String.equals
		// is case-sensitive.
		return SyncEmail.class.getName() + ":" + mAddress;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two null labels as equal; the casts run only after sourceEquals
		// has confirmed a SyncEmail.
		return sourceEquals(entity)
			&& mType == ((SyncEmail) entity).getType()
			&& TextUtils.equals(mLabel, ((SyncEmail) entity).getLabel());
	}


	@Override
	public String getAddress()
	{
		return mAddress;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getLabel()
	{
		return mLabel;
	}
}
