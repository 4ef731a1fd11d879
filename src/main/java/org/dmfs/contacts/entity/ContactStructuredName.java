/*
 * Maps the five name parts of a structured-name data row (family, given, middle, prefix, suffix)
 * to the SyncStructuredName interface and back. The row is shared with the phonetic-name entities,
 * so every builder request carries KIND, and removal nulls only these five columns. An instance is
 * either read from a cursor, where a row with all five parts empty is refused, or built from
 * copyFrom during the superclass constructor, which marks it modified. commit queues one insert or
 * update that writes all five parts together. The source is a constant, so any two structured
 * names pair up, and isInSync compares each part in turn.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncStructuredName;

/**
 * Structured name of a contact.
 * 
 */
public class ContactStructuredName extends ContactEntity implements SyncStructuredName
{
	/**
	 * This is the structured-name MIME type, which the phonetic-name entities share, so the MIME
	 * check alone does not tell them apart.
	 */
	public final static String MIMETYPE = StructuredName.CONTENT_ITEM_TYPE;
	/**
	 * The kind of the data row this entity shares with the other entities of the same row.
	 */
	private final static String KIND = "StructuredName";
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mFamilyName;
	private String mGivenName;
	private String mMiddleName;
	private String mPrefix;
	private String mSuffix;


	public ContactStructuredName(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds and rows without this value are refused with an {@link IOException}.
	 */
	public ContactStructuredName(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here first.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactStructuredName");
		}
		// The row id lets commit update or clear this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mFamilyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
		mGivenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
		mMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
		mPrefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
		mSuffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
		// The row is refused only when every part is empty; a row with just a suffix, for example,
		// still loads, with the other four parts empty or null.
		if (TextUtils.isEmpty(mFamilyName) && TextUtils.isEmpty(mGivenName) && TextUtils.isEmpty(mMiddleName) && TextUtils.isEmpty(mPrefix) && TextUtils.isEmpty(mSuffix))
		{
			throw new IOException("empty ContactStructuredName");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncStructuredName;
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
				// The five name parts are nulled, while the phonetic columns of the same row keep
				// their values.
				entityBuilder.withValue(StructuredName.FAMILY_NAME, null);
				entityBuilder.withValue(StructuredName.GIVEN_NAME, null);
				entityBuilder.withValue(StructuredName.MIDDLE_NAME, null);
				entityBuilder.withValue(StructuredName.PREFIX, null);
				entityBuilder.withValue(StructuredName.SUFFIX, null);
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
			// All five parts are written together, so a part that is null here clears the stored
			// value even when only another part changed.
			entityBuilder.withValue(StructuredName.FAMILY_NAME, mFamilyName);
			entityBuilder.withValue(StructuredName.GIVEN_NAME, mGivenName);
			entityBuilder.withValue(StructuredName.MIDDLE_NAME, mMiddleName);
			entityBuilder.withValue(StructuredName.PREFIX, mPrefix);
			entityBuilder.withValue(StructuredName.SUFFIX, mSuffix);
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
		SyncStructuredName other = (SyncStructuredName) entity;
		// All five parts are replaced, including nulls, so nothing from the previous values
		// survives the copy.
		mFamilyName = other.getFamilyName();
		mGivenName = other.getGivenName();
		mMiddleName = other.getMiddleName();
		mPrefix = other.getPrefix();
		mSuffix = other.getSuffix();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return SyncStructuredName.class.getName();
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
		// All five parts must match for the entities to count as in sync; a difference in any one,
		// such as only the prefix, is enough to report them out of sync, and TextUtils.equals
		// counts two nulls as equal.
		return sourceEquals(entity)
			&& TextUtils.equals(mFamilyName, ((SyncStructuredName) entity).getFamilyName())
			&& TextUtils.equals(mGivenName, ((SyncStructuredName) entity).getGivenName())
			&& TextUtils.equals(mMiddleName, ((SyncStructuredName) entity).getMiddleName())
			&& TextUtils.equals(mPrefix, ((SyncStructuredName) entity).getPrefix())
			&& TextUtils.equals(mSuffix, ((SyncStructuredName) entity).getSuffix());
	}


	@Override
	public String getFamilyName()
	{
		return mFamilyName;
	}


	@Override
	public String getGivenName()
	{
		return mGivenName;
	}


	@Override
	public String getMiddleName()
	{
		return mMiddleName;
	}


	@Override
	public String getPrefix()
	{
		return mPrefix;
	}


	@Override
	public String getSuffix()
	{
		return mSuffix;
	}
}
