/*
 * Maps the job description held in an organization data row to the SyncRole interface and back.
 * The row is shared with other organization entities, so every builder request carries KIND, and
 * removal only clears the job description column. An instance comes either from a cursor row or
 * from copyFrom during the superclass constructor, which marks it modified; commit then queues an
 * insert, an update or a clearing update on the ContactEditor. The source is the same constant for
 * every instance, so any two roles pair up, and isInSync decides by comparing the text.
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
import org.dmfs.sync.entities.contacts.SyncRole;

/**
 * Role (job description) of a contact.
 * 
 */
public class ContactRole extends ContactEntity implements SyncRole
{
	/**
	 * This is the organization MIME type, shared with the other entities of this row, so the MIME
	 * check alone does not tell them apart.
	 */
	public final static String MIMETYPE = Organization.CONTENT_ITEM_TYPE;
	/**
	 * The kind of the data row this entity shares with the other entities of the same row.
	 */
	private final static String KIND = "Organization";
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mRole;


	public ContactRole(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactRole(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here first.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactRole");
		}
		// The row id lets commit update or clear this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mRole = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
		// An organization row without a job description yields no entity, because an empty value
		// is refused rather than loaded.
		if (TextUtils.isEmpty(mRole))
		{
			throw new IOException("empty ContactRole");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncRole;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns true only when an operation was queued on the editor.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// the row is shared with other entities, so only this entity's values are cleared
				ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, KIND);
				// Only the job description is set to null, so the other columns of the
				// organization row keep their values.
				entityBuilder.withValue(Organization.JOB_DESCRIPTION, null);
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
			// Only the job description is written, so the rest of the shared row is left as it is.
			entityBuilder.withValue(Organization.JOB_DESCRIPTION, mRole);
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
		SyncRole other = (SyncRole) entity;
		mRole = other.getRole();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return SyncRole.class.getName();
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
			&& TextUtils.equals(mRole, ((SyncRole) entity).getRole());
	}


	@Override
	public String getRole()
	{
		return mRole;
	}
}
