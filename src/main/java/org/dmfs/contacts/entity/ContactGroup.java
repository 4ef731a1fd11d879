/*
 * Converts a contact's group membership data row to and from the sync model, where it is carried
 * as a group name. Loading goes from row to group id to title, and committing goes from title to
 * group id, both through the shared GroupManager instance, which must be prepared first. The group
 * name alone identifies the entity, so a changed membership is a new entity and not an update.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.contacts.GroupManager;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncGroup;

/**
 * Membership of a contact in a group, synced as a category of the contact. Memberships in groups of the "apple" type are synced by the group itself.
 * 
 */
public class ContactGroup extends ContactEntity implements SyncGroup
{
	public final static String MIMETYPE = GroupMembership.CONTENT_ITEM_TYPE;
	/**
	 * No initializer: copyFrom fills this during the super constructor.
	 */
	private String mGroupName;


	public ContactGroup(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the membership from a data row. The group title is looked up through the prepared {@link GroupManager} instance.
	 */
	public ContactGroup(Cursor cursor) throws Exception
	{
		// The MIME type column must exist; the SYNC3 and group id columns are looked up with plain
		// getColumnIndex.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact group");
		}
		// Membership rows whose own SYNC3 is exactly apple are refused here. Commit always writes
		// SyncAdapter.GROUP_TYPE into that same column.
		if ("apple".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC3))))
		{
			throw new IOException("membership of an apple group");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		// Throws a NullPointerException if prepareInstance has not run yet.
		mGroupName = GroupManager.getInstance().getGroupTitle(cursor.getLong(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID)));
		// A group id with no matching row gives a null title, and such a membership is refused
		// rather than synced with no name.
		if (mGroupName == null)
		{
			throw new IOException("unknown group");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncGroup;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns false when nothing changed; a removal takes priority and deletes the stored row
		// id.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID gets a builder for a new row, UNKNOWN_ID throws, and any other id
			// updates that row.
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == UNKNOWN_ID)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}

			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			// the group is created if the account doesn't have it yet
			entityBuilder.withValue(GroupMembership.GROUP_ROW_ID, GroupManager.getInstance().getGroupId(mGroupName));
			// Tags the membership row with the sync adapter's group type in SYNC3.
			entityBuilder.withValue(ContactsContract.Data.SYNC3, SyncAdapter.GROUP_TYPE);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// Only the name is copied; the group id is resolved later, at commit.
		mGroupName = ((SyncGroup) entity).getGroupName();
		mModified = true;
	}


	/**
	 * The group name is part of the source, so every group is another entity.
	 */
	@Override
	public String getSource()
	{
		// A membership of a group with a null name gives a source ending in the text null.
		return SyncGroup.class.getName() + ":" + mGroupName;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The name is the only value, so an equal source is enough to be in sync.
		return sourceEquals(entity);
	}


	@Override
	public String getGroupName()
	{
		return mGroupName;
	}
}
