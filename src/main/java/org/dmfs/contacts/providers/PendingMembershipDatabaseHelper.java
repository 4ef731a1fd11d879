/*
 * Creates the SQLite database that backs pending group memberships. It builds a single table named
 * after PendingMemberships.CONTENT_URI_PATH, with an autoincrement id, group id, contact UID,
 * group type and account name and type.
 */
package org.dmfs.contacts.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.dmfs.contacts.providers.PendingMembershipContract.PendingMemberships;

/**
 * Database of the {@link PendingMembershipProvider}. A membership is stored only once per group, contact and account, so inserting it again fails.
 * 
 */
public class PendingMembershipDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "pending_memberships.db";
	/**
	 * Raising this makes onUpgrade run, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 1;


	public PendingMembershipDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// GROUP_TYPE is not part of the UNIQUE key, so two rows that differ only in group type
		// conflict.
		db.execSQL("CREATE TABLE " + PendingMemberships.CONTENT_URI_PATH + " (" + PendingMemberships._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PendingMemberships.GROUP_ID + " INTEGER, " + PendingMemberships.CONTACT_UID + " TEXT, " + PendingMemberships.GROUP_TYPE + " TEXT, "
			+ PendingMemberships.ACCOUNT_NAME + " TEXT, " + PendingMemberships.ACCOUNT_TYPE + " TEXT, UNIQUE (" + PendingMemberships.GROUP_ID + ", "
			+ PendingMemberships.CONTACT_UID + ", " + PendingMemberships.ACCOUNT_NAME + ", " + PendingMemberships.ACCOUNT_TYPE + "))");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade drops the table and recreates it empty, so pending memberships are lost
		// rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + PendingMemberships.CONTENT_URI_PATH);
		onCreate(db);
	}
}
