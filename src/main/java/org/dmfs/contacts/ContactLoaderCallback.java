/*
 * Two callbacks through which a loader hands over raw-contact rows and data rows as cursors.
 */
package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Receives raw contacts and their data rows from an {@link IContactSource}.
 * 
 */
public interface ContactLoaderCallback
{
	public void loadRawContactFromCursor(Cursor cursor);


	public void loadEntityFromCursor(Cursor cursor);
}
