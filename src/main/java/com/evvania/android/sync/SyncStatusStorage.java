/*
 * Common contract for the in-memory and SQLite sync-status stores, both keyed by raw contact id.
 */
package com.evvania.android.sync;

public interface SyncStatusStorage {
	public abstract void putSyncStatus(SyncStatus status);

	public abstract SyncStatus getSyncStatus(long rawContactId);

	public abstract void clear();

	public abstract int getCount();
}
