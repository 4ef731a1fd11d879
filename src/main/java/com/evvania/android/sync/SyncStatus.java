/*
 * Holds the sync record for one raw contact: the contact version, the image version and the time
 * the record was stored. Only the image version can change after construction. A status built from
 * just an id has -1 for both versions and a null timestamp, which marks a contact that has no
 * stored record.
 */
package com.evvania.android.sync;

import com.evvania.android.model.AndroidContact;

import java.sql.Timestamp;

public class SyncStatus {
	private static final int VERSION_INVALID = -1;

	private final long rawContactId;
	private final int version;
	private int imageVersion;
	private final Timestamp timestamp;

	public SyncStatus(long rawContactId, int version, int imageVersion, Timestamp timestamp) {
		this.rawContactId = rawContactId;
		this.version = version;
		this.imageVersion = imageVersion;
		this.timestamp = timestamp;
	}

	public SyncStatus(AndroidContact contact) {
		// A status built from a contact starts with image version 0 and no timestamp.
		this(contact.getAndroidId(), contact.getVersion(), 0, null);
	}

	public SyncStatus(long rawContactId) {
		this(rawContactId, VERSION_INVALID, VERSION_INVALID, null);
	}

	public long getRawContactId() {
		return rawContactId;
	}

	public int getVersion() {
		return version;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public int getImageVersion() {
		return imageVersion;
	}

	public void setImageVersion(int imageVersion) {
		this.imageVersion = imageVersion;
	}
}
