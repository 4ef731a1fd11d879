/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts). The real one is part
 * of the host system and Robolectric has none. It keeps raw contacts, data rows, groups, settings
 * and display photos in SQLite with the ContactsContract column names this project uses, and
 * follows the provider's rules for them: rows written without caller_is_syncadapter=true get
 * dirty=1, such deletes of raw contacts and groups only set deleted=1 while a sync adapter's delete
 * removes them, account_name/account_type query parameters limit a call to that account, and
 * applyBatch runs in one transaction with back references.
 */
package com.evvania.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Only raw contacts, data, groups, settings, display photos and photo dimensions are matched.
 * Unlike the platform provider, there is no contacts table and no aggregation, so any other URI,
 * such as contacts or an entity URI, throws IllegalArgumentException.
 */
public class ContactsProviderStandIn extends ContentProvider
{
	public static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATA_ID = 4, GROUPS = 5, GROUP = 6, SETTINGS = 7, DISPLAY_PHOTO = 8,
		PHOTO_DIMENSIONS = 9;

	/** The longest side of a display photo this "device" keeps. */
	public static final int DISPLAY_MAX_DIM = 720;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		sMatcher.addURI(AUTHORITY, "data", DATA);
		sMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
		sMatcher.addURI(AUTHORITY, "groups", GROUPS);
		sMatcher.addURI(AUTHORITY, "groups/#", GROUP);
		sMatcher.addURI(AUTHORITY, "settings", SETTINGS);
		sMatcher.addURI(AUTHORITY, "display_photo/#", DISPLAY_PHOTO);
		sMatcher.addURI(AUTHORITY, "photo_dimensions", PHOTO_DIMENSIONS);
	}

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "contacts-standin.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				String sync = "sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
					+ "version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT";
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0, " + sync + ")");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
					+ "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
					+ "data_version INTEGER NOT NULL DEFAULT 0");
				for (int i = 1; i <= 15; i++)
				{
					data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
				}
				for (int i = 1; i <= 4; i++)
				{
					data.append(", data_sync").append(i).append(" TEXT");
				}
				db.execSQL(data.append(")").toString());
				// Data queries return only the data columns plus the raw contact's account. The
				// platform's data URI also joins contact columns such as contact_id and
				// display_name.
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type "
					+ "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT, "
					+ "group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, " + sync + ")");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0, "
					+ "should_sync INTEGER NOT NULL DEFAULT 1, UNIQUE (account_name, account_type))");
				db.execSQL("CREATE TABLE photo_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}


	/**
	 * Joins the selection with the row id of the URI and the account given as query parameters.
	 */
	private static String where(Uri uri, String selection, String idColumn, boolean accountViaRawContact, ArrayList<String> args, String[] selectionArgs)
	{
		StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")");
		if (selectionArgs != null)
		{
			for (String a : selectionArgs)
			{
				args.add(a);
			}
		}
		int match = sMatcher.match(uri);
		if (match == RAW_CONTACT || match == DATA_ID || match == GROUP)
		{
			where.append(" AND ").append(idColumn).append("=?");
			args.add(uri.getLastPathSegment());
		}
		String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (accountName != null && accountType != null)
		{
			where.append(accountViaRawContact ? " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=? AND account_type=?)"
				: " AND account_name=? AND account_type=?");
			args.add(accountName);
			args.add(accountType);
		}
		return where.toString();
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table;
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
				table = "raw_contacts";
				break;
			case DATA:
			case DATA_ID:
				table = "view_data";
				break;
			case GROUPS:
			case GROUP:
				table = "groups";
				break;
			case SETTINGS:
				table = "settings";
				break;
			case PHOTO_DIMENSIONS:
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM,
					ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM });
				// These sizes are fixed at 720 and 96, where the platform reports values that
				// depend on the device.
				c.addRow(new Object[] { DISPLAY_MAX_DIM, 96 });
				return c;
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, selection, "_id", false, args, selectionArgs);
		return mHelper.getReadableDatabase().query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		boolean syncAdapter = isSyncAdapter(uri);
		long id;
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			case GROUPS:
				if (!v.containsKey("account_name") && uri.getQueryParameter("account_name") != null)
				{
					v.put("account_name", uri.getQueryParameter("account_name"));
					v.put("account_type", uri.getQueryParameter("account_type"));
				}
				if (!syncAdapter)
				{
					v.put("dirty", 1);
				}
				id = db.insertOrThrow(sMatcher.match(uri) == GROUPS ? "groups" : "raw_contacts", null, v);
				break;
			case DATA:
				storePhoto(db, v);
				id = db.insertOrThrow("data", null, v);
				touchRawContacts(db, "_id=?", new String[] { String.valueOf(id) }, syncAdapter);
				break;
			case SETTINGS:
				id = db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	/**
	 * Writing Photo.PHOTO keeps the picture as a display photo file whose id goes to PHOTO_FILE_ID.
	 */
	private static void storePhoto(SQLiteDatabase db, ContentValues v)
	{
		// The picture is kept unscaled, both in PHOTO and as the display photo file, whereas the
		// platform provider scales it down to a thumbnail and a display-size photo.
		if (v.containsKey(Photo.PHOTO) && v.getAsByteArray(Photo.PHOTO) != null)
		{
			ContentValues file = new ContentValues();
			file.put("data", v.getAsByteArray(Photo.PHOTO));
			v.put(Photo.PHOTO_FILE_ID, db.insertOrThrow("photo_files", null, file));
		}
	}


	/**
	 * Marks the raw contacts of the data rows matching the selection as dirty unless a sync adapter made the change.
	 */
	private static void touchRawContacts(SQLiteDatabase db, String dataSelection, String[] args, boolean syncAdapter)
	{
		if (!syncAdapter)
		{
			db.execSQL("UPDATE raw_contacts SET dirty=1, version=version+1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE " + dataSelection + ")", args);
		}
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		boolean syncAdapter = isSyncAdapter(uri);
		ArrayList<String> args = new ArrayList<String>();
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
			case GROUPS:
			case GROUP:
			{
				// On the platform, RawContacts.VERSION changes with every change to the row or its
				// data. Here, updating a raw contact leaves version as it is, and data changes
				// made by a sync adapter don't raise it either.
				if (!syncAdapter)
				{
					v.put("dirty", 1);
				}
				String table = sMatcher.match(uri) <= RAW_CONTACT ? "raw_contacts" : "groups";
				return db.update(table, v, where(uri, selection, "_id", false, args, selectionArgs), args.toArray(new String[args.size()]));
			}
			case DATA:
			case DATA_ID:
			{
				storePhoto(db, v);
				String where = where(uri, selection, "_id", true, args, selectionArgs);
				String[] a = args.toArray(new String[args.size()]);
				touchRawContacts(db, where, a, syncAdapter);
				int count = db.update("data", v, where, a);
				db.execSQL("UPDATE data SET data_version=data_version+1 WHERE " + where, a);
				return count;
			}
			case SETTINGS:
				return db.update("settings", v, where(uri, selection, "_id", false, args, selectionArgs), args.toArray(new String[args.size()]));
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		boolean syncAdapter = isSyncAdapter(uri);
		ArrayList<String> args = new ArrayList<String>();
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
			case GROUPS:
			case GROUP:
			{
				boolean rawContacts = sMatcher.match(uri) <= RAW_CONTACT;
				String table = rawContacts ? "raw_contacts" : "groups";
				String where = where(uri, selection, "_id", false, args, selectionArgs);
				String[] a = args.toArray(new String[args.size()]);
				if (!syncAdapter)
				{
					ContentValues v = new ContentValues();
					v.put("deleted", 1);
					v.put("dirty", 1);
					return db.update(table, v, where, a);
				}
				if (rawContacts)
				{
					db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", a);
				}
				else
				{
					db.execSQL("DELETE FROM data WHERE mimetype=? AND data1 IN (SELECT _id FROM groups WHERE " + where + ")",
						prepend(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, a));
				}
				return db.delete(table, where, a);
			}
			case DATA:
			case DATA_ID:
			{
				String where = where(uri, selection, "_id", true, args, selectionArgs);
				String[] a = args.toArray(new String[args.size()]);
				touchRawContacts(db, where, a, syncAdapter);
				return db.delete("data", where, a);
			}
			case SETTINGS:
				return db.delete("settings", where(uri, selection, "_id", false, args, selectionArgs), args.toArray(new String[args.size()]));
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
	}


	private static String[] prepend(String first, String[] rest)
	{
		String[] result = new String[rest.length + 1];
		result[0] = first;
		System.arraycopy(rest, 0, result, 1, rest.length);
		return result;
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		if (sMatcher.match(uri) != DISPLAY_PHOTO)
		{
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = mHelper.getReadableDatabase().query("photo_files", new String[] { "data" }, "_id=?", new String[] { uri.getLastPathSegment() }, null,
			null, null);
		try
		{
			if (!c.moveToFirst())
			{
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(getContext().getCacheDir(), "display_photo_" + uri.getLastPathSegment());
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(c.getBlob(0));
			}
			finally
			{
				out.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
		finally
		{
			c.close();
		}
	}


	@Override
	public String getType(Uri uri)
	{
		// This is always null, where the platform provider returns the MIME type of the row or
		// directory, such as RawContacts.CONTENT_TYPE.
		return null;
	}
}
