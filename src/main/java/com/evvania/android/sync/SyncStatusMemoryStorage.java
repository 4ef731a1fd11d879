/*
 * Keeps sync statuses in a HashMap keyed by raw contact id, so they last only as long as this
 * object. Putting a status for an id already present replaces the earlier one. An unknown id
 * returns a fresh status with -1 versions, which is not stored.
 */
package com.evvania.android.sync;

import java.util.HashMap;
import java.util.Map;

public class SyncStatusMemoryStorage implements SyncStatusStorage {
	private final Map<Long, SyncStatus> dataMap = new HashMap<Long, SyncStatus>();

	@Override
	public void putSyncStatus(SyncStatus status) {
		dataMap.put(status.getRawContactId(), status);
	}

	@Override
	public SyncStatus getSyncStatus(long rawContactId) {
		final SyncStatus status;

		if (dataMap.containsKey(rawContactId)) {
			status = dataMap.get(rawContactId);
		} else {
			status = new SyncStatus(rawContactId);
		}

		return status;
	}

	@Override
	public void clear() {
		dataMap.clear();
	}

	@Override
	public int getCount() {
		return dataMap.size();
	}
}
