/*
 * Converts one nickname data row to and from the sync model. An entity is loaded from a provider
 * cursor or copied from another SyncNickname, and commit queues one insert, update or delete on a
 * ContactEditor. The nickname text alone identifies the entity, so an edited nickname counts as
 * one removed entity and one added entity.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNickname;

/**
 * Nickname of a contact.
 * 
 */
public class ContactNickname extends ContactEntity implements SyncNickname
{
	public final static String MIMETYPE = Nickname.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mNickname;


	public ContactNickname(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactNickname(Cursor cursor) throws Exception
	{
		// The MIME type column must exist; the name column is looked up with plain getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactNickname");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mNickname = cursor.getString(cursor.getColumnIndex(Nickname.NAME));
		// Null and empty names are both refused, so every loaded entity has a nonempty source
		// value.
		if (TextUtils.isEmpty(mNickname))
		{
			throw new IOException("empty ContactNickname");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncNickname;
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

			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(Nickname.NAME, mNickname);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncNickname other = (SyncNickname) entity;
		mNickname = other.getNickname();
		// Marked for commit even when the copied name equals the current one.
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		// A copied null nickname gives a source ending in the text null, which differs from an
		// empty nickname.
		return SyncNickname.class.getName() + ":" + mNickname;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The name is the only value, so an equal source is enough to be in sync.
		return sourceEquals(entity);
	}


	@Override
	public String getNickname()
	{
		return mNickname;
	}
}
