/*
 * Converts one structured postal data row to and from the sync model. An entity is loaded from a
 * provider cursor or copied from another SyncPostal, and commit then queues one insert, update or
 * delete on a ContactEditor. Matching works in two steps: getSource identifies an address by its
 * parts, and isInSync also compares type and label. Row id and change state come from the
 * inherited mRowId, mModified and mRemoved.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPostal;

/**
 * Postal address of a contact.
 * 
 */
public class ContactAddress extends ContactEntity implements SyncPostal
{
	public final static String MIMETYPE = StructuredPostal.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private int mType;
	private String mLabel;
	private String mPOBox;
	private String mNeighborhood;
	private String mStreet;
	private String mCity;
	private String mRegion;
	private String mPostcode;
	private String mCountry;


	public ContactAddress(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds are refused with an {@link IOException}.
	 */
	public ContactAddress(Cursor cursor) throws Exception
	{
		// The MIME type column must exist, because getColumnIndexOrThrow is used; the other
		// columns are looked up with plain getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactAddress");
		}
		// The row id is kept so that commit can update or delete this exact row.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mType = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
		mPOBox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
		mNeighborhood = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		mStreet = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		mCity = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		mRegion = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		mPostcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		mCountry = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncPostal;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// If nothing changed, commit returns false and queues nothing; a removal takes priority
		// over a modification, so a removed entity is never written again.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// Both flags are cleared so that a second commit does nothing.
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

			// Every column is written, nulls included, so a field that is empty on the other side
			// is cleared in the provider as well.
			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(StructuredPostal.TYPE, mType);
			entityBuilder.withValue(StructuredPostal.LABEL, mLabel);
			entityBuilder.withValue(StructuredPostal.POBOX, mPOBox);
			entityBuilder.withValue(StructuredPostal.NEIGHBORHOOD, mNeighborhood);
			entityBuilder.withValue(StructuredPostal.STREET, mStreet);
			entityBuilder.withValue(StructuredPostal.CITY, mCity);
			entityBuilder.withValue(StructuredPostal.REGION, mRegion);
			entityBuilder.withValue(StructuredPostal.POSTCODE, mPostcode);
			entityBuilder.withValue(StructuredPostal.COUNTRY, mCountry);
			editor.addEntityBuilder(entityBuilder);
			// Cleared only after the builder is queued, so if the editor throws, the entity stays
			// modified.
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncPostal other = (SyncPostal) entity;
		mType = other.getType();
		mLabel = other.getLabel();
		mPOBox = other.getPOBox();
		mNeighborhood = other.getNeighborhood();
		mStreet = other.getStreet();
		mCity = other.getCity();
		mRegion = other.getRegion();
		mPostcode = other.getPostcode();
		mCountry = other.getCountry();
		// The entity is marked for commit even when the copied values equal the current ones.
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		// Type and label are left out, so a home and a work address with the same parts share a
		// source. A null part is joined as the text null, while an empty part adds nothing between
		// the colons, so null and empty give different sources.
		return SyncPostal.class.getName() + ":" + mPOBox + ":" + mNeighborhood + ":" + mStreet + ":" + mCity + ":" + mRegion + ":" + mPostcode + ":" + mCountry;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Same source, same type and same label; TextUtils.equals treats two null labels as equal.
		// The casts are reached only after isCompatible has passed inside sourceEquals.
		return sourceEquals(entity)
			&& mType == ((SyncPostal) entity).getType()
			&& TextUtils.equals(mLabel, ((SyncPostal) entity).getLabel());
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


	@Override
	public String getPOBox()
	{
		return mPOBox;
	}


	@Override
	public String getNeighborhood()
	{
		return mNeighborhood;
	}


	@Override
	public String getStreet()
	{
		return mStreet;
	}


	@Override
	public String getCity()
	{
		return mCity;
	}


	@Override
	public String getRegion()
	{
		return mRegion;
	}


	@Override
	public String getPostcode()
	{
		return mPostcode;
	}


	@Override
	public String getCountry()
	{
		return mCountry;
	}
}
