/*
 * Maps one website of a contact between a SyncUrl and a Website data row with URL, TYPE and LABEL.
 * An entity comes either from another sync entity through the super constructor or from a cursor
 * row. commit turns the pending flags into a delete, insert or update on the ContactEditor, chosen
 * by mRowId. Each website has a row of its own, so removal deletes the whole row. The source
 * includes the URL, so isInSync only needs to compare type and label once the sources match.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;

/**
 * Website of a contact.
 * 
 */
public class ContactWebsite extends ContactEntity implements SyncUrl
{
	public final static String MIMETYPE = Website.CONTENT_ITEM_TYPE;
	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mUrl;
	/**
	 * A Website.TYPE code, compared in isInSync together with mLabel.
	 */
	private int mType;
	private String mLabel;


	public ContactWebsite(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the entity from a data row. Rows of other kinds are refused with an {@link IOException}.
	 */
	public ContactWebsite(Cursor cursor) throws Exception
	{
		// Unlike the title, there is no emptiness check here, so a row with an empty or null URL
		// is still loaded.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load ContactWebsite");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mUrl = cursor.getString(cursor.getColumnIndex(Website.URL));
		mType = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndex(Website.LABEL));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncUrl;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// The row holds only this website, so it is deleted rather than cleared.
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID gets a builder for a new row, UNKNOWN_ID is refused, and any other id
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
			entityBuilder.withValue(Website.URL, mUrl);
			entityBuilder.withValue(Website.TYPE, mType);
			// The label is written even when it is null, which clears an older label on update.
			entityBuilder.withValue(Website.LABEL, mLabel);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncUrl other = (SyncUrl) entity;
		mUrl = other.getUrl();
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
		// A null URL yields the class name followed by ":null", and two different URLs always give
		// different sources.
		return SyncUrl.class.getName() + ":" + mUrl;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The casts run only after sourceEquals, which checks isCompatible, has returned true.
		return sourceEquals(entity)
			&& mType == ((SyncUrl) entity).getType()
			&& TextUtils.equals(mLabel, ((SyncUrl) entity).getLabel());
	}


	@Override
	public String getUrl()
	{
		return mUrl;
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
