/*
 * Stores sync statuses in the SQLite table created by SyncStatusDbHelper, one row per raw contact
 * id. putSyncStatus updates the row for the id and inserts one only when no row matched. It always
 * stamps the current time rather than the status's own timestamp. getSyncStatus reads the row
 * back, or returns a status with -1 versions when the id is absent. Each method opens the database
 * through the helper's getWritableDatabase.
 */
package com.evvania.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvania.android.BuildConfig;

import java.sql.Timestamp;

public class SyncStatusPersistentStorage implements SyncStatusStorage {
	private final SyncStatusDbHelper helper;

	public SyncStatusPersistentStorage(Context context) {
		this.helper = new SyncStatusDbHelper(context);
	}

	private SQLiteDatabase getWritableDatabase() {
		return this.helper.getWritableDatabase();
	}

	@Override
	public void putSyncStatus(SyncStatus status) {
		ContentValues values = new ContentValues();
		values.put(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_TIMESTAMP,
			new Timestamp(System.currentTimeMillis()).toString());
		values.put(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_VERSION, status.getVersion());
		values.put(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_IMAGE_VERSION, status.getImageVersion());

		String selection = SyncStatusContract.SyncStatusEntry.COLUMN_NAME_RAW_ID + " = ?";
		String[] selectionArgs = {String.valueOf(status.getRawContactId())};
		final SQLiteDatabase db = getWritableDatabase();
		int count = db.update(
			SyncStatusContract.SyncStatusEntry.TABLE_NAME,
			values,
			selection,
			selectionArgs);

		// Zero updated rows means no row exists for this id. The id column is added only for the
		// insert, because the update matched on it through the selection.
		if (count == 0) {
			values.put(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_RAW_ID, status.getRawContactId());
			// Insert the new row, returning the primary key value of the new row
			long newRowId;
			newRowId = db.insert(
				SyncStatusContract.SyncStatusEntry.TABLE_NAME,
				null,
				values);

			// This check runs only when Java assertions are enabled; SQLite's insert returns -1 on
			// failure.
			assert !BuildConfig.DEBUG || newRowId > 0;
		}
	}

	@Override
	public SyncStatus getSyncStatus(long rawContactId) {
		SyncStatus status;

		String[] projection = {
			SyncStatusContract.SyncStatusEntry.COLUMN_NAME_RAW_ID,
			SyncStatusContract.SyncStatusEntry.COLUMN_NAME_VERSION,
			SyncStatusContract.SyncStatusEntry.COLUMN_NAME_IMAGE_VERSION,
			SyncStatusContract.SyncStatusEntry.COLUMN_NAME_TIMESTAMP
		};
		String whereClause = SyncStatusContract.SyncStatusEntry.COLUMN_NAME_RAW_ID + " = ?";
		String[] selectionArgs = {String.valueOf(rawContactId)};
		final SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(
			SyncStatusContract.SyncStatusEntry.TABLE_NAME,
			projection,
			whereClause,
			selectionArgs,
			null,
			null,
			null);

		// With no matching row, the status for the id carries -1 versions and no timestamp.
		if (cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndex(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_RAW_ID));
			int version = cursor.getInt(cursor.getColumnIndex(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_VERSION));
			int imageVersion = cursor.getInt(cursor.getColumnIndex(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_IMAGE_VERSION));
			Timestamp timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(SyncStatusContract.SyncStatusEntry.COLUMN_NAME_TIMESTAMP)));
			status = new SyncStatus(id, version, imageVersion, timestamp);
		} else {
			status = new SyncStatus(rawContactId);
		}

		cursor.close();

		return status;
	}

	@Override
	public void clear() {
		final SQLiteDatabase db = getWritableDatabase();
		// WHERE 1 matches every row, so all statuses are removed while the table itself stays.
		db.execSQL(
			"DELETE FROM " + SyncStatusContract.SyncStatusEntry.TABLE_NAME + " where 1");
	}

	@Override
	public int getCount() {
		final SQLiteDatabase db = getWritableDatabase();
		// The selection "1" is true for every row, so the cursor's count equals the number of
		// stored statuses.
		Cursor cursor = db.query(
			SyncStatusContract.SyncStatusEntry.TABLE_NAME,
			null,
			"1",
			null,
			null,
			null,
			null
		);

		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
