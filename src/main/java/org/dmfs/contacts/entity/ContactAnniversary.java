package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.log.Log;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;

/**
 * Representation of an anniversary event.
 * 
 */
public class ContactAnniversary extends ContactEntity implements SyncAnniversary
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactAnniversary";
	public final static String MIMETYPE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
	/**
	 * These fallback patterns are tried in order. parse accepts a matching prefix, so "2001-05-17
	 * 10:30" already matches "yyyy-MM-dd" and loses its time. Patterns without a year, such as
	 * "--MM-dd" and "dd.MM.", give 1970.
	 */
	private static final String[] formats = { "yyyy-MM-dd", "yyyyMMdd", "dd.MM.yyyy", "MM/dd/yyyy", "--MM-dd", "dd.MM.", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ" };
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Must stay without an initializer: copyFrom sets it during the super constructor, and a field
	 * initializer would run afterwards and overwrite it.
	 */
	private Date mAnniversary;
	/**
	 * This formatter is shared by all instances. Every use applies its pattern first, and the
	 * cursor constructor and formatDate set the UTC zone before they use it.
	 */
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT);


	/**
	 * Creates an anniversary from a {@link SyncAnniversary} entity.
	 * 
	 * @param entity
	 * @throws Exception
	 */
	public ContactAnniversary(SyncEntity entity) throws Exception
	{
		super(entity);
		Log.v(TAG, "Create Anniversary from entity " + mAnniversary);
	}


	/**
	 * Creates an anniversary from a contacts cursor.
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	public ContactAnniversary(Cursor cursor) throws Exception
	{
		// set UTC as timezone
		sSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// test if this entity is really an event resource
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// Birthdays use the same MIME type, so TYPE alone tells them apart, and a row of another
		// event type is rejected here.
		if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) != ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
		{
			throw new IOException("Type is not Anniversary");
		}

		// get row id
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		// get the event date of this contact

		Log.v(TAG, "Create birthday from db " + (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE))));
		String dateFormat = ContactsManager.dateFormat;
		String startDate = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

		try
		{
			if (dateFormat.equals("long"))
			{
				mAnniversary = new Date(Long.parseLong(startDate));
			}
			else
			{
				sSimpleDateFormat.applyPattern(dateFormat);
				mAnniversary = sSimpleDateFormat.parse(startDate);
			}
		}
		catch (Exception e)
		{
			// Cleared so that the null test below means every pattern failed.
			mAnniversary = null;

			// try all known date formats
			for (String fmt : formats)
			{
				sSimpleDateFormat.applyPattern(fmt);
				try
				{
					mAnniversary = sSimpleDateFormat.parse(startDate);
					break;
				}
				catch (Exception e1)
				{
				}
			}
			if (mAnniversary == null)
			{
				// fall back to a timestamp in milliseconds
				try
				{
					// Reached only when every pattern failed, so a number that one of the patterns
					// accepts is read as a date, not as milliseconds. "-86400000" gives 1969-12-31
					// UTC. A null or non-numeric value leaves the date null.
					if (TextUtils.isDigitsOnly(startDate) || (TextUtils.isDigitsOnly((startDate).substring(1)) && startDate.startsWith("-")))
					{
						mAnniversary = new Date(Long.parseLong(startDate));
					}
				}
				catch (Exception e3)
				{
					mAnniversary = null;

				}

			}
		}

		Log.v(TAG, "Create Anniversary from db " + (mAnniversary == null ? "unknown date format" : mAnniversary.toString()));
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncAnniversary;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// if entry was removed remove it from db too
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
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == UNKNOWN_ID)
			{
				// Throws before the flags are cleared, so the entity stays modified.
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}

			entityBuilder.withValue(ContactsContract.RawContacts.Data.MIMETYPE, MIMETYPE);
			// save the date
			entityBuilder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, formatDate(mAnniversary));
			entityBuilder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
			// save entry
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	private static String formatDate(Date date)
	{
		String dateFormat = ContactsManager.dateFormat;
		if (dateFormat.equals("long"))
		{
			// For example, 2001-05-17 00:00 UTC is written as "990057600000", which the "long"
			// branch of the cursor constructor reads back.
			return Long.toString(date.getTime());
		}
		else
		{
			// UTC, the zone the cursor constructor parses in, so the stored day reads back the same.
			sSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			sSimpleDateFormat.applyPattern(dateFormat);
			return sSimpleDateFormat.format(date);
		}
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// A null date from the sync entity leaves the current value and mModified unchanged. The
		// Date object itself is kept, not copied.
		Date anniversary = ((SyncAnniversary) entity).getAnniversary();
		if (anniversary != null)
		{
			mAnniversary = anniversary;
			mModified = true;
		}
	}


	@Override
	public String getSource()
	{
		// Every anniversary has the same source, so any two anniversaries match and isInSync
		// decides by date alone.
		return SyncAnniversary.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Date.equals compares milliseconds, so a date whose time of day was dropped while parsing
		// differs from a remote date that kept it.
		return sourceEquals(entity) &&
		// the local date must be set, otherwise the entity should be synchronized
				mAnniversary != null &&
				// dates must equal
				(mAnniversary.equals(((SyncAnniversary) entity).getAnniversary()));
	}


	@Override
	public Date getAnniversary()
	{
		return mAnniversary;
	}

}
