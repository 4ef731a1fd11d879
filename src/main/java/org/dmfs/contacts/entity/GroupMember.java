/*
 * Represents one contact's membership in a group, identified by the member UID. A member loaded
 * from a membership row carries its row id and reads the UID from SYNC4. A member built from a
 * SyncMember has no row id yet and is marked modified. commit adds new members through
 * GroupEditor.addMember using mGroupType, and removes loaded members through removeMember.
 * Existing memberships are never updated.
 */
package org.dmfs.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncMember;

/**
 * A member of a group, identified by the UID of the member contact.
 * 
 */
public class GroupMember implements SyncMember
{
	/**
	 * -1 means no membership row exists yet.
	 */
	private long mRowId = -1;
	private String mUid;
	private final String mGroupType;
	private int mStatus = 5;
	private boolean mModified = false;
	private boolean mRemoved = false;


	public GroupMember(SyncEntity entity, String groupType) throws Exception
	{
		// Checked before copyFrom casts, so a wrong entity type gets an IOException rather than a
		// ClassCastException.
		if (!(entity instanceof SyncMember))
		{
			throw new IOException("incompatible syncClass");
		}
		mGroupType = groupType;
		mStatus = 6;
		copyFrom(entity);
	}


	/**
	 * Load a member from a group membership data row. The contact UID is stored in SYNC4.
	 */
	public GroupMember(Cursor cursor, String groupType) throws Exception
	{
		if (!GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load group member");
		}
		mGroupType = groupType;
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mUid = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC4));
		// A row without a UID could not be matched by source, so it is refused.
		if (TextUtils.isEmpty(mUid))
		{
			throw new IOException("member without uid");
		}
	}


	/**
	 * Add or remove the membership.
	 */
	public boolean commit(GroupEditor editor)
	{
		if (mRemoved)
		{
			// A member that was never written has no row, so only the flags are cleared, yet true
			// is still returned.
			if (mRowId != -1)
			{
				editor.removeMember(mRowId);
			}
			mRemoved = false;
			mModified = false;
			return true;
		}
		// A loaded member already has its row, and a membership holds nothing but the UID, so
		// there is nothing to update.
		if (mModified && mRowId == -1)
		{
			editor.addMember(mUid, mGroupType);
			mModified = false;
			return true;
		}
		// Pending modifications of loaded members are dropped here.
		mModified = false;
		return false;
	}


	public void remove()
	{
		mRemoved = true;
		// mModified is set too, so isModified reports the pending removal.
		mModified = true;
	}


	public boolean isModified()
	{
		return mModified;
	}


	@Override
	public int getStatus()
	{
		return mStatus;
	}


	@Override
	public String getSource()
	{
		return SyncMember.class.getName() + ":" + mUid;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return entity instanceof SyncMember && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The UID is part of the source, so an equal source means the member is in sync.
		return sourceEquals(entity);
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		mUid = ((SyncMember) entity).getMemberUID();
		mModified = true;
	}


	@Override
	public boolean hasEntityFeatures(int features)
	{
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
	public String getMemberUID()
	{
		return mUid;
	}
}
