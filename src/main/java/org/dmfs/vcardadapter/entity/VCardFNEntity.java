/*
 * Wraps the FN line of a vCard, the formatted display name, as a sync entity that a sync engine
 * matches with a contact's display name. It is built either from a parsed FN entry, which it
 * keeps, or from another SyncDisplayName whose value it copies and marks modified. When the entity
 * changed or was removed, commit drops the kept entry, and unless it was removed, adds a fresh FN
 * entry with an empty group name.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * Handles Display names in vCard format
 */
public class VCardFNEntity extends VCardEntity implements SyncDisplayName
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "FN";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mDisplayName;


	/**
	 * Read the entity from a vCard entry.
	 */
	public VCardFNEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"FN".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load FN from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		// Unlike the other entities here, a null or empty value is stored as is and raises no
		// IOException.
		mDisplayName = textEntry.getData();
		mSourceEntry = textEntry;
	}


	public VCardFNEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncDisplayName.class.isInstance(syncEntity));
	}


	/**
	 * On removal the old entry is only taken out; otherwise the new entry is created with an empty
	 * group name, whatever group the read entry had.
	 */
	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mDisplayName);
				vcard.addEntity(mSourceEntry);
			}
			mRemoved = false;
			// Both flags are cleared, so later commits return false until copyFrom or a removal
			// marks the entity again.
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncDisplayName other = (SyncDisplayName) sourceEntity;
		mDisplayName = other.getDisplayName();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mDisplayName, ((SyncDisplayName) syncEntity).getDisplayName());
	}


	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}
}
