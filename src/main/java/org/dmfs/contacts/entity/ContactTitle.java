/*
 * Maps a contact's job title between a SyncTitle and the TITLE column of an organization data row.
 * An entity comes either from another sync entity through the super constructor or from a cursor
 * row. Changes stay in the mModified and mRemoved flags until commit turns them into an insert or
 * update builder on the ContactEditor. The row is shared with other values of the same kind, so
 * removal only clears TITLE. All titles share one source, so matching depends on the value alone.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncTitle;

/**
 * Job title of a contact.
 * 
 */
public class ContactTitle extends ContactEntity implements SyncTitle
{
	/**
	 * The cursor constructor checks this type, and commit writes it on both insert and update.
	 */
	public final static String MIMETYPE = Organization.CONTENT_ITEM_TYPE;
	/**
	 * The kind of the data row this entity shares with the other entities of the same row.
	 */
	private final static String KIND = "Organization";
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mTitle;


	public ContactTitle(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactTitle(Cursor cursor) throws Exception
	{
		// A row of another type gets an IOException before any column is read.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactTitle");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mTitle = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
		// Rows that have no title or an empty one are refused, so a loaded entity always holds a
		// non-empty title.
		if (TextUtils.isEmpty(mTitle))
		{
			throw new IOException("empty ContactTitle");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncTitle;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Without a pending change nothing is queued and false tells the caller no operation was
		// added.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// the row is shared with other entities, so only this entity's values are cleared
				ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, KIND);
				entityBuilder.withValue(Organization.TITLE, null);
				editor.addEntityBuilder(entityBuilder);
				// Both flags are cleared so a second commit queues nothing.
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID gets a builder without a row id, UNKNOWN_ID is refused with an
			// IOException, and any other id updates that row.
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
			entityBuilder.withValue(Organization.TITLE, mTitle);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// The cast throws ClassCastException for an entity that is not a SyncTitle.
		SyncTitle other = (SyncTitle) entity;
		mTitle = other.getTitle();
		// The entity is marked modified even when the new title equals the old one.
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return SyncTitle.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two null titles as equal.
		return sourceEquals(entity)
			&& TextUtils.equals(mTitle, ((SyncTitle) entity).getTitle());
	}


	@Override
	public String getTitle()
	{
		return mTitle;
	}
}
