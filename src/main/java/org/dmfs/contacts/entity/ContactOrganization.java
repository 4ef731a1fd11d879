/*
 * Converts the company and department of a contact's organization data row to and from the sync
 * model. The row is shared with other entities, so commit passes KIND to the editor, and a removal
 * clears only these two columns instead of deleting the row. All organizations share one source,
 * so local and remote pair up and isInSync compares both values.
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
import org.dmfs.sync.entities.contacts.SyncOrganization;

/**
 * Company and department of a contact.
 * 
 */
public class ContactOrganization extends ContactEntity implements SyncOrganization
{
	public final static String MIMETYPE = Organization.CONTENT_ITEM_TYPE;
	/**
	 * The kind of the data row this entity shares with the other entities of the same row.
	 */
	private final static String KIND = "Organization";
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mCompany;
	private String mDepartment;


	public ContactOrganization(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactOrganization(Cursor cursor) throws Exception
	{
		// The MIME type column must exist; the company and department columns are looked up with
		// plain getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactOrganization");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mCompany = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
		mDepartment = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
		// A row is refused only when both values are null or empty, so a company with no
		// department still loads. A row cleared by a removal commit is therefore not loaded back.
		if (TextUtils.isEmpty(mCompany) && TextUtils.isEmpty(mDepartment))
		{
			throw new IOException("empty ContactOrganization");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncOrganization;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns false when nothing changed; a removal takes priority over a modification.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// the row is shared with other entities, so only this entity's values are cleared
				ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, KIND);
				entityBuilder.withValue(Organization.COMPANY, null);
				entityBuilder.withValue(Organization.DEPARTMENT, null);
				editor.addEntityBuilder(entityBuilder);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// A new row goes through the editor with KIND, UNKNOWN_ID throws, and any other id
			// updates that row with KIND.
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

			// Both columns are written, nulls included, so a department missing on the other side
			// is cleared.
			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(Organization.COMPANY, mCompany);
			entityBuilder.withValue(Organization.DEPARTMENT, mDepartment);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncOrganization other = (SyncOrganization) entity;
		mCompany = other.getCompany();
		mDepartment = other.getDepartment();
		// Marked for commit even when the copied values equal the current ones.
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return SyncOrganization.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Both values must match for the entity to be in sync; TextUtils.equals treats two nulls
		// as equal but null and empty as different.
		return sourceEquals(entity)
			&& TextUtils.equals(mCompany, ((SyncOrganization) entity).getCompany())
			&& TextUtils.equals(mDepartment, ((SyncOrganization) entity).getDepartment());
	}


	@Override
	public String getCompany()
	{
		return mCompany;
	}


	@Override
	public String getDepartment()
	{
		return mDepartment;
	}
}
