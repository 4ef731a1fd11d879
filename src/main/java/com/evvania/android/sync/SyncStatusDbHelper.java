/*
 * Creates and versions the SQLite database behind persistent sync statuses, with one row per raw
 * contact id. An upgrade from version 1 to 2 drops and recreates the table, discarding every
 * stored status; any other version pair leaves the schema as it is.
 */
package com.evvania.android.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvania.android.sync.SyncStatusContract.SyncStatusEntry;

public class SyncStatusDbHelper extends SQLiteOpenHelper {
	private static final String COMMA_SEP = ", ";

	private static final String CREATE_TABLE =
		"CREATE TABLE " + SyncStatusEntry.TABLE_NAME + "(" +
			SyncStatusEntry.COLUMN_NAME_RAW_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
			SyncStatusEntry.COLUMN_NAME_VERSION + " INTEGER" + COMMA_SEP +
			SyncStatusEntry.COLUMN_NAME_IMAGE_VERSION + " INTEGER" + COMMA_SEP +
			SyncStatusEntry.COLUMN_NAME_TIMESTAMP + " DATETIME" + ")";

	private static final String SQL_DELETE_ENTRIES =
		"DROP TABLE IF EXISTS " + SyncStatusEntry.TABLE_NAME;

	private static final String DATABASE_NAME = "contact_sync";
	private static final int DATABASE_VERSION = 2;

	public SyncStatusDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL(SQL_DELETE_ENTRIES);
			db.execSQL(CREATE_TABLE);
		}
	}
}
