/*
 * Presents an account's local contacts and synced groups to the sync engine as one list of sync
 * entities. The list is built on first use: the contacts and group managers load and call back
 * here once per row. Entities created during a sync join the same list. commitUpdates lets every
 * entity commit itself and then commits the contacts manager.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncContact;

/**
 * The contacts and groups of an account in the Android contacts provider as a {@link SyncSource}. Only groups of the "apple" type are synced as groups;
 * groups of other types (e.g. "categories") are the target of contact group memberships.
 * 
 */
public class ContactsSource implements SyncSource, ContactLoaderCallback, GroupLoaderCallback
{
	/**
	 * Data source that can create new entities.
	 */
	private static final int SOURCE_FEATURES = 3;

	private final ContactsManager mContactsManager;
	private final GroupManager mGroupManager;
	private List<SyncEntity> mEntities;


	public ContactsSource(ContactsManager contactsManager, GroupManager groupManager)
	{
		mContactsManager = contactsManager;
		mGroupManager = groupManager;
	}


	private List<SyncEntity> getEntityList()
	{
		if (mEntities == null)
		{
			// The list must exist before loading starts, because the load callbacks add to it
			// directly.
			mEntities = new ArrayList<SyncEntity>();
			mContactsManager.loadContacts(this);
			mGroupManager.loadGroups(this);
		}
		return mEntities;
	}


	@Override
	public void loadRawContactFromCursor(Cursor cursor)
	{
		mEntities.add(new Contact(cursor, mContactsManager));
	}


	@Override
	public void loadEntityFromCursor(Cursor cursor)
	{
		// data rows are loaded by the contacts themselves
	}


	@Override
	public void loadGroupFromCursor(Cursor cursor)
	{
		// SYNC3 holds the group type, which GroupEditor writes on create and update; groups of any
		// other type stay out of the list.
		if ("apple".equals(cursor.getString(cursor.getColumnIndex(Groups.SYNC3))))
		{
			mEntities.add(new Group(cursor, mGroupManager));
		}
	}


	@Override
	public void loadMemberFromCursor(Cursor cursor)
	{
		// members are loaded by the groups themselves
	}


	@Override
	public SyncEntity[] getEntities() throws Exception
	{
		List<SyncEntity> entities = getEntityList();
		return entities.toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public SyncEntity createEntity(SyncEntity entity) throws Exception
	{
		// The entity must be a SyncContact or the cast throws; its isGroup flag picks the local
		// type to create.
		SyncEntity result = ((SyncContact) entity).isGroup() ? new Group(entity, mGroupManager) : new Contact(entity, mContactsManager);
		// Adding it here lets later getEntity lookups and commitUpdates see the new entity.
		getEntityList().add(result);
		return result;
	}


	@Override
	public void removeEntity(SyncEntity entity) throws Exception
	{
		if (entity instanceof Contact)
		{
			((Contact) entity).remove();
		}
		else if (entity instanceof Group)
		{
			((Group) entity).remove();
		}
	}


	@Override
	public SyncEntity getEntity(SyncEntity entity) throws Exception
	{
		for (SyncEntity local : getEntityList())
		{
			if (local.sourceEquals(entity))
			{
				return local;
			}
		}
		return null;
	}


	@Override
	public void preloadEntities(List<SyncEntity> entities) throws Exception
	{
		// data rows are loaded on demand
	}


	@Override
	public boolean hasSourceFeatures(int features)
	{
		// True only when every requested bit is among SOURCE_FEATURES: a request of 1 gives 1 & 3
		// = 1 and passes, while a request of 4 gives 0 and fails.
		return (features & SOURCE_FEATURES) == features;
	}


	@Override
	public String getSyncSourceId()
	{
		return "org.dmfs.contacts.ContactsSource";
	}


	@Override
	public boolean commitUpdates() throws Exception
	{
		boolean result = false;
		for (SyncEntity entity : getEntityList())
		{
			// The non-short-circuit |= makes every entity commit even after one has returned true,
			// and the result is true if any did. Each entity must also be a SyncSource or the cast
			// throws.
			result |= ((SyncSource) entity).commitUpdates();
		}
		// Runs after all entities have committed, so whatever they queued on the contacts manager
		// is included.
		mContactsManager.commit();
		return result;
	}


	@Override
	public String getEntityTag()
	{
		return null;
	}


	@Override
	public void setRemoteEntityTag(String source, String entityTag) throws Exception
	{
	}
}
