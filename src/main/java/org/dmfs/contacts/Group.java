/*
 * Models one contact group of the provider for two-way sync. It is either loaded from a Groups
 * cursor or built from a remote SyncContact that isGroup(). It holds a set of GroupMember entries
 * and an optional GroupDisplayName. Members are loaded lazily through IGroupSource, which calls
 * back loadMemberFromCursor. commitUpdates() then writes the group, its members and its name
 * through a GroupEditor chosen by local id, source URL, or a new group. The status set at load
 * time decides whether commit creates, updates or deletes.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entity.GroupDisplayName;
import org.dmfs.contacts.entity.GroupMember;
import org.dmfs.log.Log;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncContact;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncMember;

public class Group implements SyncSource, SyncContact, GroupLoaderCallback
{
	private final static String TAG = "org.dmfs.contacts.Group";

	public static final long NO_ID = -1;

	/**
	 * Bit masks tested by hasEntityFeatures and hasSourceFeatures; a query passes only if every
	 * requested bit is set here.
	 */
	private static final int ENTITY_FEATURES = 2;
	private static final int SOURCE_FEATURES = 9;

	private String mSource;
	private String mEtag;
	private long mGroupId = NO_ID;

	private GroupDisplayName mName;

	private Set<GroupMember> mEntities;

	private int mStatus;

	private boolean mModified = false;
	private boolean mRemoved = false;

	private boolean mContactDataLoaded = false;
	private final IGroupSource mGroupSource;

	private String mUID = null;

	private String mGroupType;

	public Group(Cursor c, IGroupSource groupSource)
	{
		loadGroupFromCursor(c);
		mGroupSource = groupSource;
	}

	/**
	 * A group built from a remote entity gets status 6, so commitUpdates creates it as a new local
	 * group.
	 */
	Group(SyncEntity e, IGroupSource groupSource) throws Exception
	{
		if (!isCompatible(e))
		{
			throw new IOException("incompatible syncClass");
		}
		mStatus = 6;
		mGroupSource = groupSource;

		copyFrom(e);
		Log.v(TAG, "create Group from SyncClass status: " + mStatus);
	}

	private Set<GroupMember> getEntitySet()
	{
		if (mEntities == null)
		{
			mEntities = new HashSet<GroupMember>(8);
		}
		return mEntities;
	}

	protected boolean isCompatible(SyncEntity e)
	{
		return e instanceof SyncContact;
	}

	/**
	 * Returns true for status 6, 4 and 3 even if nothing was written. Status 6 and 3 both end in
	 * status 1. In the default branch, an unremoved group is updated only if it or any member
	 * reports a modification.
	 */
	@Override
	public boolean commitUpdates() throws Exception
	{
		boolean modified = true;
		GroupEditor groupEditor = getGroupEditor();
		switch (mStatus)
		{
			case 6:
			{
				// create the new group
				groupEditor.createGroup(mSource, mEtag, mUID, mGroupType);

				for (GroupMember member : getEntitySet())
				{
					member.commit(groupEditor);
				}
				// TODO: commit other data sets

				if (mName != null)
				{
					mName.commit(groupEditor);
				}

				mModified = false;
				mStatus = 1;
				break;
			}

			// A deleted group is only deleted through the editor if remove() was called; otherwise
			// nothing is written.
			case 4:
			{
				// delete the group if it has been removed
				if (mRemoved)
				{
					groupEditor.deleteGroup();
					mModified = false;
					mRemoved = false;
				}
				break;
			}
			case 3:
			{
				// update the group
				groupEditor.updateGroup(mSource, mEtag, null, mGroupType);

				for (GroupMember member : getEntitySet())
				{
					member.commit(groupEditor);
				}

				// TODO: commit other data sets

				if (mName != null)
				{
					mName.commit(groupEditor);
				}

				mModified = false;
				mStatus = 1;
				break;
			}

			default:
				if (mRemoved)
				{
					// remove the group
					groupEditor.deleteGroup();
					mRemoved = false;
					mModified = false;
				}
				else
				{
					modified = mModified;
					for (GroupMember member : getEntitySet())
					{
						modified |= member.isModified();
					}

					if (modified)
					{
						// update the group
						// TODO: check etag before updating the Group
						Log.v(TAG, "update Group " + mSource + " etag: " + mEtag);

						groupEditor.updateGroup(mSource, mEtag, null, mGroupType);

						for (GroupMember member : getEntitySet())
						{
							member.commit(groupEditor);
						}

						// TODO: commit other data sets

						if (mName != null)
						{
							mName.commit(groupEditor);
						}
					}
					mModified = false;
				}
				break;
		}

		return modified;
	}

	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		if (!isCompatible(other))
		{
			throw new IOException("incompatible syncclass");
		}

		if (!((SyncContact) other).isGroup())
		{
			throw new IOException("incompatible syncclass");
		}

		// Existing members are marked removed before the remote members are added. Members that
		// are not in the remote group are then deleted on commit. The name is not a member.
		for (SyncEntity entity : getEntities())
		{
			if (entity instanceof GroupMember)
			{
				((GroupMember) entity).remove();
			}
		}
		Set<String> sources = new HashSet<String>();

		// copy data form other group
		mModified = true;
		// Source, etag, UID and type are taken over unconditionally, and mModified is set even if
		// nothing differs.
		mSource = other.getSource();
		mEtag = ((SyncContact) other).getEntityTag();
		mUID = ((SyncContact) other).getUID();
		mGroupType = ((SyncContact) other).getGroupType();

		Log.v(TAG, "copy group of type " + mGroupType);

		for (SyncEntity entity : ((SyncContact) other).getContactEntities())
		{
			if (entity instanceof SyncMember)
			{
				String source = entity.getSource();
				if (!sources.contains(source))
				{
					// Group members with the same data must occur only once
					createEntity(entity);
					sources.add(source);
				}
			}
			else if (entity instanceof SyncDisplayName)
			{
				mName = new GroupDisplayName(entity);
			}
		}
	}

	/**
	 * Prefers the local group id, then the remote source URL, and otherwise requests an editor for
	 * a new group.
	 */
	private GroupEditor getGroupEditor()
	{
		GroupEditor groupEditor;
		if (mGroupId != NO_ID)
		{
			groupEditor = mGroupSource.getGroupEditor(mGroupId);
		}
		else if (!TextUtils.isEmpty(mSource))
		{
			groupEditor = mGroupSource.getGroupEditor(mSource);
		}
		else
		{
			groupEditor = mGroupSource.getGroupEditor();
		}
		return groupEditor;
	}

	private void loadData()
	{
		if (!mContactDataLoaded && mGroupId != NO_ID)
		{
			// Stores the loader's result, so if loading fails it is tried again on the next call.
			mContactDataLoaded = mGroupSource.loadGroupMembers(mGroupId, this);
		}
	}

	@Override
	public SyncEntity createEntity(SyncEntity ce) throws Exception
	{
		GroupMember member = null;

		if (ce instanceof SyncMember)
		{
			member = new GroupMember(ce, mGroupType);
			getEntitySet().add(member);
		}
		else if (ce instanceof SyncDisplayName)
		{
			mName = new GroupDisplayName(ce);
		}

		return member;
	}

	@Override
	public SyncEntity[] getEntities()
	{
		// make sure our data is loaded
		loadData();

		Set<GroupMember> entitySet = getEntitySet();
		// The array has one slot more than the set when a name exists. toArray fills the members
		// first, then the name takes the last slot. For example, three members plus a name give an
		// array of four with the name at index 3.
		SyncEntity[] result = entitySet.toArray(new SyncEntity[entitySet.size() + (mName == null ? 0 : 1)]);

		if (mName != null)
		{
			result[result.length - 1] = mName;
		}

		return result;
	}

	@Override
	public void removeEntity(SyncEntity ce) throws IOException
	{
		// Only entities in the member set or the current name are marked removed; anything else is
		// ignored.
		if (getEntitySet().contains(ce))
		{
			((GroupMember) ce).remove();
			mModified = true;
		}
		else if (ce == mName)
		{
			mName.remove();
			mModified = true;
		}
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	public void remove()
	{
		// mark the Group as modified
		mModified |= !mRemoved;
		mRemoved = true;

	}

	public boolean isModified()
	{
		return mModified;
	}

	@Override
	public String getEntityTag()
	{
		return mEtag;
	}

	@Override
	public String getSyncSourceId()
	{
		// Unsaved groups give a suffix of -1 from NO_ID, so all of them share one id.
		return TAG + ":" + mGroupId;
	}

	@Override
	public boolean hasSourceFeatures(int flags)
	{
		return (SOURCE_FEATURES & flags) == flags;
	}

	@Override
	public boolean hasEntityFeatures(int flags)
	{
		return (ENTITY_FEATURES & flags) == flags;
	}

	@Override
	public void setRemoteEntityTag(String src, String etag) throws Exception
	{
		// The source is replaced only when the etag changes; a new source with the same etag is
		// ignored.
		if (!TextUtils.equals(mEtag, etag))
		{
			mEtag = etag;
			mSource = src;
			mModified = true;
		}
	}

	@Override
	public SyncEntity[] getContactEntities()
	{
		return getEntities();
	}

	@Override
	public String getSource() throws IOException
	{
		return mSource;
	}

	@Override
	public boolean sourceEquals(SyncEntity other) throws Exception
	{
		return isCompatible(other) && TextUtils.equals(getSource(), other.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity other) throws Exception
	{
		// In sync only when the group was loaded unchanged (status 1), the sources match and the
		// remote etag equals the stored one.
		return mStatus == 1 && sourceEquals(other)
			&& TextUtils.equals(mEtag, ((SyncContact) other).getEntityTag());
	}

	@Override
	public SyncEntity getEntity(SyncEntity counterpart) throws Exception
	{
		for (SyncEntity e : getEntities())
		{
			if (e.sourceEquals(counterpart))
			{
				return e;
			}
		}

		if (mName != null && mName.sourceEquals(counterpart))
		{
			return mName;
		}
		return null;
	}

	@Override
	public String getRemoteEntityTag(String source)
	{
		return mEtag;
	}

	@Override
	public boolean releaseUnusedResources()
	{
		// TODO: release attachments
		return false;
	}

	@Override
	public boolean isGroup()
	{
		return true;
	}

	@Override
	public void loadGroupFromCursor(Cursor c)
	{
		// Status is chosen in order: deleted gives 4, then missing or invalid source gives 2, then
		// dirty gives 3, otherwise 1. A deleted group with no source therefore still gets 4.
		mGroupId = c.getLong(c.getColumnIndex(Groups._ID));
		// restore the remote URL
		String base64Source = c.getString(c.getColumnIndex(Groups.SOURCE_ID));
		if (!TextUtils.isEmpty(base64Source))
		{
			try
			{
				// source is base-64 encoded
				mSource = new String(Base64.decode(base64Source, Base64.URL_SAFE | Base64.NO_WRAP));
				// A decoded source that is not an http URL is dropped, so the group is treated as
				// new.
				if (!mSource.startsWith("http"))
				{
					Log.w(TAG, "illegal source '" + mSource + "' in group " + mGroupId + " - assuming new group");
					// illegal group URL, assume new group
					mSource = null;
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "illegal base-64 '" + base64Source + "' in group: " + mGroupId + " - assuming new group");
				// source is not base64 encoded, assume new group
				mSource = null;
			}
		}
		mEtag = c.getString(c.getColumnIndex(Groups.SYNC1));

		boolean dirty = c.getInt(c.getColumnIndex(Groups.DIRTY)) != 0;
		boolean deleted = c.getInt(c.getColumnIndex(Groups.DELETED)) != 0;

		// set our status
		if (deleted)
		{
			mStatus = 4;
		}
		else if (TextUtils.isEmpty(mSource))
		{
			mStatus = 2;
		}
		else if (dirty)
		{
			mStatus = 3;
		}
		else
		{
			mStatus = 1;
		}

		// retrieve the group UID
		mUID = c.getString(c.getColumnIndex(Groups.SYNC2));

		// read group name
		mName = new GroupDisplayName(c);

		mGroupType = c.getString(c.getColumnIndex(Groups.SYNC3));
		// Only the type "apple" is accepted; any other stored type, or a default that differs from
		// it, makes loading throw IllegalArgumentException.
		if (TextUtils.isEmpty(mGroupType))
		{
			mGroupType = SyncAdapter.GROUP_TYPE;
		}
		if (!"apple".equals(mGroupType))
		{
			throw new IllegalArgumentException(mName + " has an unsupported grouptype: " + mGroupType);
		}
		// Only the last path segment of the source URL is logged.
		Log.v(TAG, "group: " + (mSource == null ? null : mSource.substring(mSource.lastIndexOf('/') + 1)) + " " + mEtag + " " + mStatus + " " + dirty + " " + deleted);
	}

	@Override
	public String getUID()
	{
		return mUID;
	}

	@Override
	public void loadMemberFromCursor(Cursor c)
	{
		// A member row that fails to parse is logged and skipped, so the remaining rows still
		// load.
		try
		{
			GroupMember newmember = new GroupMember(c, mGroupType);
			getEntitySet().add(newmember);
		}
		catch (Exception e)
		{
			Log.e(TAG, "couldn't load member from cursor");
			e.printStackTrace();
		}
	}

	@Override
	public void preloadEntities(List<SyncEntity> entities) throws Exception
	{
		// Not implemented
	}

	@Override
	public String getGroupType()
	{
		return mGroupType;
	}
}
