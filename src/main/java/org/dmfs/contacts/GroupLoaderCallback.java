/*
 * Receives cursor rows from a group store, one call per row: group rows from loadGroups, or
 * membership data rows from loadGroupMembers.
 */
package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Receives groups and their members from an {@link IGroupSource}.
 * 
 */
public interface GroupLoaderCallback
{
	public void loadGroupFromCursor(Cursor cursor);


	public void loadMemberFromCursor(Cursor cursor);
}
