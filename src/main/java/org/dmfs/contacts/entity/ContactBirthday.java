/*
 * Maps one birthday row of the Android contacts Event table to and from a sync birthday entity.
 * The cursor constructor checks the mimetype and event type, keeps the row id and parses
 * START_DATE with the pattern in ContactsManager.dateFormat, falling back to a list of known
 * patterns and then a signed millisecond count. The entity constructor goes through ContactEntity,
 * which checks compatibility and calls copyFrom. commit then deletes, inserts or updates the row,
 * writing the date with formatDate under the same format setting. All instances share one
 * formatter, so every use sets its pattern and zone again first.
 */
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
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;

/**
 * Representation of a birthday event.
 * 
 */
public class ContactBirthday extends ContactEntity implements SyncBirthday
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactBirthday";
	public final static String MIMETYPE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
	/**
	 * Parsing and formatDate both use UTC, so a day that is written reads back as the same day.
	 */
	private final static TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Tried in order after the configured pattern fails, and the first one that parses wins. parse
	 * accepts a match at the start of the text, so "1980-05-07 10:30" is taken by "yyyy-MM-dd" as
	 * the day alone.
	 */
	private static final String[] formats = { "yyyy-MM-dd", "yyyyMMdd", "dd.MM.yyyy", "MM/dd/yyyy", "--MM-dd", "dd.MM.", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ" };
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	private Date mBirthday;
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT);


	/**
	 * Creates a birthday from a {@link SyncBirthday} entity.
	 * 
	 * @param entity
	 * @throws Exception
	 */
	public ContactBirthday(SyncEntity entity) throws Exception
	{
		// Java runs this class's field initializers after super returns. mBirthday has no
		// initializer, so the date that copyFrom sets here survives; giving it one would overwrite
		// that date.
		super(entity);
	}


	/**
	 * Creates a birthday from a contacts cursor.
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	public ContactBirthday(Cursor cursor) throws Exception
	{
		sSimpleDateFormat.setTimeZone(UTC);
		// test if this entity is really an event resource
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) != ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
		{
			throw new IOException("Type is not Birthday");
		}

		// get row id
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		// get the event date of this contact
		String dateFormat = ContactsManager.dateFormat;
		String startDate = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

		try
		{
			// "long" means START_DATE holds epoch milliseconds.
			if (dateFormat.equals("long"))
			{
				mBirthday = new Date(Long.parseLong(startDate));
			}
			else
			{
				sSimpleDateFormat.applyPattern(dateFormat);
				mBirthday = sSimpleDateFormat.parse(startDate);
			}
		}
		catch (Exception e)
		{
			// A null START_DATE fails every parse and then throws in isDigitsOnly, which is
			// caught, so the birthday stays null.
			mBirthday = null;

			// try all known date formats
			for (String fmt : formats)
			{
				sSimpleDateFormat.applyPattern(fmt);
				try
				{
					mBirthday = sSimpleDateFormat.parse(startDate);
					break;
				}
				catch (Exception e1)
				{
				}
			}
			if (mBirthday == null)
			{
				// fall back to a timestamp in milliseconds
				try
				{
					// Accepts an optional leading minus: "-86400000" gives a date one day before
					// 1970-01-01 UTC. An empty string passes isDigitsOnly, but parseLong throws on
					// it, so the result is null.
					if (TextUtils.isDigitsOnly(startDate) || (TextUtils.isDigitsOnly((startDate).substring(1)) && startDate.startsWith("-")))
					{
						mBirthday = new Date(Long.parseLong(startDate));
					}
				}
				catch (Exception e3)
				{
					mBirthday = null;
				}

			}
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncBirthday;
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
			// An id of -1 means the row does not exist yet, so an insert builder is used.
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

			entityBuilder.withValue(ContactsContract.RawContacts.Data.MIMETYPE, MIMETYPE);
			// save the date
			entityBuilder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, formatDate(mBirthday));
			entityBuilder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			// save entry
			editor.addEntityBuilder(entityBuilder);
			// Clearing the flag makes a second commit without changes return false.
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
			return Long.toString(date.getTime());
		}
		else
		{
			sSimpleDateFormat.setTimeZone(UTC);
			sSimpleDateFormat.applyPattern(dateFormat);
			return sSimpleDateFormat.format(date);
		}
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// A null remote date is ignored, so the local date is kept and nothing is marked modified.
		Date bday = ((SyncBirthday) entity).getBirthday();
		if (bday != null)
		{
			mBirthday = bday;
			mModified = true;
		}
	}


	@Override
	public String getSource()
	{
		// Every birthday has the same source, so sourceEquals matches any SyncBirthday.
		return SyncBirthday.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Date.equals compares exact milliseconds, so a remote date with a time of day never
		// equals a day-only local date.
		return sourceEquals(entity) &&
		// the local date must be set, otherwise the entity should be synchronized
				mBirthday != null &&
				// dates must equal
				(mBirthday.equals(((SyncBirthday) entity).getBirthday()));
	}


	@Override
	public Date getBirthday()
	{
		return mBirthday;
	}
}
