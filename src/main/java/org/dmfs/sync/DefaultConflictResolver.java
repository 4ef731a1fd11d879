/*
 * Answers every conflict at once with one fixed resolution code and ignores both entities.
 */
package org.dmfs.sync;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A {@link ConflictResolver} that resolves every conflict the same way.
 */
public class DefaultConflictResolver implements ConflictResolver
{
	private final int mResolution;


	/**
	 * @param resolution
	 *            the resolution for all conflicts, see {@link ConflictResolutionCallback#resolveConflict(int, int)}.
	 */
	public DefaultConflictResolver(int resolution)
	{
		mResolution = resolution;
	}


	@Override
	public void resolveConflict(int conflictId, SyncEntity source, SyncEntity destination, ConflictResolutionCallback callback) throws Exception
	{
		// The code is passed to the callback unchecked, so any int given to the constructor goes
		// through as is.
		callback.resolveConflict(conflictId, mResolution);
	}
}
