package org.dmfs.dav.resources;

/**
 * Interface for WebDAV resources that support WebDAV Sync.
 */
public interface ISyncableResource
{
	/**
	 * Return the current sync token for this resource or <code>null</code> if the resource doesn't support WebDAV Sync.
	 * @return The current sync token.
	 */
	public String getSyncToken();
}
