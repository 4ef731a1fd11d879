/*
 * Names the table and columns of the sync-status database. SyncStatusEntry gains the standard _ID
 * and _COUNT names from BaseColumns, but the created table keys its rows by raw contact id
 * instead.
 */
package com.evvania.android.sync;

import android.provider.BaseColumns;

public final class SyncStatusContract {
	public SyncStatusContract() {
	}

	public static abstract class SyncStatusEntry implements BaseColumns {
		public static final String TABLE_NAME = "contact";
		public static final String COLUMN_NAME_RAW_ID = "contact_raw_contact_id";
		public static final String COLUMN_NAME_VERSION = "contact_version";
		public static final String COLUMN_NAME_IMAGE_VERSION = "contact_image_version";
		public static final String COLUMN_NAME_TIMESTAMP = "contact_timestamp";
	}
}
