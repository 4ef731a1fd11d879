/*
 * Maps one phone-number row of the Android contacts data table to the SyncPhone interface and
 * back. An instance is either read from a cursor row, which keeps its row id, or built from
 * another SyncPhone through the superclass constructor, which calls copyFrom and so marks it
 * modified. commit later turns the pending state into a delete, an insert or an update, queues it
 * on the ContactEditor and clears the flags. Matching works in two steps: getSource includes the
 * number, so entities pair up by number, and isInSync then also compares type and label.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;

/**
 * Phone number of a contact.
 * 
 */
public class ContactPhone extends ContactEntity implements SyncPhone
{
	/**
	 * Written into every inserted or updated row, and checked by the cursor constructor.
	 */
	public final static String MIMETYPE = Phone.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mNumber;
	private int mType;
	private String mLabel;


	public ContactPhone(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds are refused with an {@link IOException}.
	 */
	public ContactPhone(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here before any value is read.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactPhone");
		}
		// The row id lets commit update or delete exactly this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		mType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncPhone;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns true only when an operation was queued on the editor, and false when nothing was
		// pending.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// A phone row holds nothing but this entity, so removal deletes the whole row.
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// There are three cases: UNASSIGNED_ID queues an insert of a new row, UNKNOWN_ID is
			// refused, and any other id updates that row.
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
			// All three columns are written every time, so a null number or label clears the
			// stored value.
			entityBuilder.withValue(Phone.NUMBER, mNumber);
			entityBuilder.withValue(Phone.TYPE, mType);
			entityBuilder.withValue(Phone.LABEL, mLabel);
			editor.addEntityBuilder(entityBuilder);
			// The flag is cleared only after the builder is queued; if anything above throws, the
			// change stays pending.
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// The cast throws ClassCastException for anything but a SyncPhone; isCompatible is the
		// matching check.
		SyncPhone other = (SyncPhone) entity;
		mNumber = other.getNumber();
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
		// For the number "555" the source is the SyncPhone class name followed by ":555"; a null
		// number gives ":null".
		return SyncPhone.class.getName() + ":" + mNumber;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		// The type is checked first, so an entity of another kind never matches on an equal source
		// string.
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The casts run only after sourceEquals has confirmed the type, because && stops at the
		// first false; TextUtils.equals counts two nulls as equal.
		return sourceEquals(entity)
			&& mType == ((SyncPhone) entity).getType()
			&& TextUtils.equals(mLabel, ((SyncPhone) entity).getLabel());
	}


	@Override
	public String getNumber()
	{
		return mNumber;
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
