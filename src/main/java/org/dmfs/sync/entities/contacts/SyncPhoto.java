/*
 * Sync entity for a contact photo, given as raw image bytes or as a URL, plus an optional clipping
 * rectangle.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The photo of a contact, either as data or as a URL.
 */
public interface SyncPhoto extends SyncEntity
{
	public byte[] getImageData();


	public String getURL();


	/**
	 * @return the clipping rectangle as "x:y:width:height" or <code>null</code>.
	 */
	public String getClipRect();
}
