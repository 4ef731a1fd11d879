/*
 * Holds a group's title for syncing and writes it to a GroupEditor when it changes. The
 * entity-based constructor sets status 6 and copies the name, which marks it modified. The
 * cursor-based constructor keeps status 5 and stays unmodified. remove sets the title to null
 * instead of deleting anything.
 */
package org.dmfs.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * The title of a group.
 * 
 */
public class GroupDisplayName implements SyncDisplayName
{
	private String mDisplayName;
	/**
	 * 5 for a title loaded from a cursor, 6 for one built from another entity.
	 */
	private int mStatus = 5;
	private boolean mModified = false;


	public GroupDisplayName(SyncEntity entity) throws Exception
	{
		mStatus = 6;
		copyFrom(entity);
	}


	public GroupDisplayName(Cursor cursor)
	{
		// There is no type check and no emptiness check, so a null TITLE stays null.
		mDisplayName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	}


	public boolean commit(GroupEditor editor)
	{
		if (mModified)
		{
			// After remove this passes null, clearing the title.
			editor.setTitle(mDisplayName);
			mModified = false;
			return true;
		}
		return false;
	}


	public void remove()
	{
		mDisplayName = null;
		mModified = true;
	}


	@Override
	public int getStatus()
	{
		return mStatus;
	}


	@Override
	public String getSource()
	{
		return SyncDisplayName.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return entity instanceof SyncDisplayName && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Every display name has the same source, so this comes down to comparing the names, with
		// two nulls equal.
		return sourceEquals(entity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) entity).getDisplayName());
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		mModified = true;
	}


	@Override
	public boolean hasEntityFeatures(int features)
	{
		// Only the empty feature set is reported as supported.
		return features == 0;
	}


	@Override
	public String getEntityTag()
	{
		return null;
	}


	@Override
	public String getRemoteEntityTag(String source)
	{
		return null;
	}


	@Override
	public void setRemoteEntityTag(String source, String entityTag)
	{
	}


	@Override
	public boolean releaseUnusedResources()
	{
		return false;
	}


	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}


	@Override
	public String toString()
	{
		// Gives "null" when there is no title.
		return String.valueOf(mDisplayName);
	}
}
