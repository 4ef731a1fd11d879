package org.dmfs.contacts.entity;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;

/**
 * A class to handle the abstraction of different contact resources like E-mail addresses, phone numbers etc. This class provides a common interface, shared
 * functionality and state handling.
 * 
 */
public abstract class ContactEntity implements SyncEntity
{
	/**
	 * New entities start with this id, and commit then builds an insert instead of an update.
	 */
	protected final static long UNASSIGNED_ID = -1;
	/**
	 * commit refuses to write an entity with this row id.
	 */
	protected final static long UNKNOWN_ID = -2;
	/**
	 * current row id of this contact entity.
	 */
	protected long mRowId = UNASSIGNED_ID;
	/**
	 * status of this entity.
	 */
	protected int mStatus = 5;
	/**
	 * Determines if this entity was modified.
	 */
	protected boolean mModified = false;

	/**
	 * Determines if the entity should be deleted.
	 */
	protected boolean mRemoved = false;
	private final static int FEATURES = 0;


	/**
	 * Create an empty contact entity.
	 * 
	 * @throws Exception
	 *             in case the entity could not be created.
	 */
	protected ContactEntity() throws Exception
	{
	}


	/**
	 * Create a new entity from a {@link SyncEntity}.
	 * 
	 * @param entity
	 * @throws Exception
	 */
	protected ContactEntity(SyncEntity entity) throws Exception
	{
		// isCompatible runs before subclass fields are initialized, so implementations may rely
		// only on the argument.
		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}

		mRowId = UNASSIGNED_ID;
		// Entities loaded from a cursor keep the default status 5, while those built from a sync
		// entity get 6.
		mStatus = 6;

		// copy source
		copyFrom(entity);
	}


	/**
	 * Checks if the provided {@link SyncEntity} entity is compatible to the instance of the class implementing {@link ContactEntity}
	 * 
	 * @param entity
	 * @return true in case the provided entity is compatible false otherwise.
	 */
	protected abstract boolean isCompatible(SyncEntity entity);


	/**
	 * Commit the changes made to this {@link ContactEntity}. Call this method after you changed the contents of this data entry.
	 * 
	 * @param editor
	 * @return <code>true</code> if there where changes to commit, false otherwise.
	 * @throws Exception
	 */
	public abstract boolean commit(ContactEditor editor) throws Exception;


	/*
	 * Methods from SyncEntity.
	 */
	@Override
	public int getStatus()
	{
		return mStatus;
	}


	public void remove()
	{
		mRemoved = true;
		// Also sets mModified, so isModified reports the pending removal.
		mModified = true;
	}


	public boolean isModified()
	{
		return mModified;
	}


	@Override
	public boolean hasEntityFeatures(int features)
	{
		// FEATURES is 0, so only a request for 0 succeeds: asking for 4 gives 4 & 0 = 0, which is
		// not 4.
		return (features & FEATURES) == features;
	}


	@Override
	public String getEntityTag()
	{
		return null;
	}


	@Override
	public String getRemoteEntityTag(String remoteSource)
	{
		return null;
	}


	@Override
	public void setRemoteEntityTag(String remoteSource, String revision)
	{
	}


	@Override
	public boolean releaseUnusedResources()
	{
		return false;
	}
}
