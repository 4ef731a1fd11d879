/*
 * Converts a contact's note data row to and from the sync model. An entity is loaded from a
 * provider cursor or copied from another SyncNote, and commit queues one insert, update or delete
 * on a ContactEditor. All notes share one source, so a local and a remote note always pair up, and
 * isInSync decides by comparing the text.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNote;

/**
 * Note of a contact.
 * 
 */
public class ContactNote extends ContactEntity implements SyncNote
{
	public final static String MIMETYPE = Note.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mNote;


	public ContactNote(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactNote(Cursor cursor) throws Exception
	{
		// The MIME type column must exist; the note column is looked up with plain getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactNote");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mNote = cursor.getString(cursor.getColumnIndex(Note.NOTE));
		// Null and empty notes are both refused, so a blank note row is not loaded as an entity.
		if (TextUtils.isEmpty(mNote))
		{
			throw new IOException("empty ContactNote");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncNote;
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
			entityBuilder.withValue(Note.NOTE, mNote);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncNote other = (SyncNote) entity;
		mNote = other.getNote();
		// Marked for commit even when the copied text equals the current one.
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return SyncNote.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// A case-sensitive text comparison; two null notes count as equal, while null and empty do
		// not.
		return sourceEquals(entity)
			&& TextUtils.equals(mNote, ((SyncNote) entity).getNote());
	}


	@Override
	public String getNote()
	{
		return mNote;
	}
}
