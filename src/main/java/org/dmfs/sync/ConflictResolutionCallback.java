package org.dmfs.sync;

/**
 * Receives the resolution of a conflict.
 */
public interface ConflictResolutionCallback
{
	/**
	 * @param conflictId
	 *            the id of the conflict.
	 * @param resolution
	 *            1 the source wins, 2 the destination wins, 3 skip, 4 cancel the sync.
	 */
	public void resolveConflict(int conflictId, int resolution) throws Exception;
}
