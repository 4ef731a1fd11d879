/*
 * Maps one related-person row of the Android contacts data table to the SyncRelation interface and
 * back. An instance is either read from a cursor row, which keeps its row id, or built from
 * another SyncRelation through the superclass constructor, which calls copyFrom and marks it
 * modified. While SyncAdapter.SYNC_RELATIONS is false, commit writes nothing; otherwise it queues
 * a delete, an insert or an update on the ContactEditor. getSource includes the name, so relations
 * pair up by name, and isInSync then compares type and label.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelation;

/**
 * Related person of a contact.
 * 
 */
public class ContactRelation extends ContactEntity implements SyncRelation
{
	/**
	 * Written into every inserted or updated row, and checked by the cursor constructor.
	 */
	public final static String MIMETYPE = Relation.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mName;
	private int mType;
	private String mLabel;


	public ContactRelation(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds are refused with an {@link IOException}.
	 */
	public ContactRelation(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here first.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactRelation");
		}
		// The row id lets commit update or delete this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mName = cursor.getString(cursor.getColumnIndex(Relation.NAME));
		mType = cursor.getInt(cursor.getColumnIndex(Relation.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndex(Relation.LABEL));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncRelation;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_RELATIONS)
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
				// A relation row holds nothing but this entity, so removal deletes the whole row.
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID queues a new row, UNKNOWN_ID is refused, and any other id updates that
			// row.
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
			// All three columns are written every time, so a null name or label clears the stored
			// value.
			entityBuilder.withValue(Relation.NAME, mName);
			entityBuilder.withValue(Relation.TYPE, mType);
			entityBuilder.withValue(Relation.LABEL, mLabel);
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
		SyncRelation other = (SyncRelation) entity;
		mName = other.getName();
		mType = other.getType();
		mLabel = other.getLabel();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		// For the name "Anna" the source is the SyncRelation class name followed by ":Anna"; a
		// renamed relation therefore matches nothing and is treated as a new one.
		return SyncRelation.class.getName() + ":" + mName;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		// The type is checked first, so no other kind can match on an equal source string.
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The casts run only after sourceEquals has confirmed the type; TextUtils.equals counts
		// two nulls as equal.
		return sourceEquals(entity)
			&& mType == ((SyncRelation) entity).getType()
			&& TextUtils.equals(mLabel, ((SyncRelation) entity).getLabel());
	}


	@Override
	public String getName()
	{
		return mName;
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
