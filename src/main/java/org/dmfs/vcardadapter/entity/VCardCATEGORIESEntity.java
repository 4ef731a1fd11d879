/*
 * Maps a vCard CATEGORIES line to a group membership sync entity that holds a single group name.
 * Reading keeps the first value of the list and the entry. commit replaces the entry with a new
 * ungrouped CATEGORIES line holding just that name. The name is the whole source key, so two
 * entities with the same name are also in sync.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncGroup;

/**
 * Handles Categories (group memberships) in vCard format, one category per entity
 */
public class VCardCATEGORIESEntity extends VCardEntity implements SyncGroup
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "CATEGORIES";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextListEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mGroupName;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardCATEGORIESEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"CATEGORIES".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load CATEGORIES from '" + entry.toString() + "'");
		}
		TextListEntity listEntry = (TextListEntity) entry;
		String[] values = listEntry.getData(",");
		// Only the first element returned by getData is used; any further ones are not read.
		mGroupName = values.length > 0 ? values[0] : null;
		// An empty list, or an empty first value, is refused.
		if (TextUtils.isEmpty(mGroupName))
		{
			throw new IOException("empty CATEGORIES");
		}
		mSourceEntry = listEntry;
	}


	public VCardCATEGORIESEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncGroup.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				// The whole source line is removed, including any further names it listed, before
				// the single name is written.
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextListEntity) VCard.createEntity("", VCARD_PROPERTY, mGroupName);
				vcard.addEntity(mSourceEntry);
			}
			mRemoved = false;
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncGroup other = (SyncGroup) sourceEntity;
		// The name is taken as given and marked for writing on the next commit.
		mGroupName = other.getGroupName();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + mGroupName;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The same name means the same data, because the name is the only value.
		return sourceEquals(syncEntity);
	}


	@Override
	public String getGroupName()
	{
		return mGroupName;
	}
}
