package org.dmfs.sync;

import org.dmfs.sync.entities.SyncEntity;

/**
 * Decides how a conflict between two entities is resolved.
 */
public interface ConflictResolver
{
	/**
	 * Resolve the conflict with the given id and report the resolution to the callback.
	 * 
	 * @param conflictId
	 *            the id of the conflict.
	 * @param source
	 *            the entity of the source, may be <code>null</code>.
	 * @param destination
	 *            the entity of the destination, may be <code>null</code>.
	 * @param callback
	 *            the {@link ConflictResolutionCallback} to report the resolution to.
	 */
	public void resolveConflict(int conflictId, SyncEntity source, SyncEntity destination, ConflictResolutionCallback callback) throws Exception;
}
