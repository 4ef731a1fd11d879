/*
 * Wraps one NICKNAME line of a vCard as a sync entity that a sync engine matches with a contact's
 * nickname row. It is built either from a parsed entry, which it keeps, or from another
 * SyncNickname whose value it copies and marks modified. commit removes the kept entry and, unless
 * the entity was removed, adds a new NICKNAME entry with an empty group name. Two entities match
 * only when their nicknames are equal, so isInSync needs nothing beyond sourceEquals.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNickname;

/**
 * Handles Nicknames in vCard format
 */
public class VCardNICKNAMEEntity extends VCardEntity implements SyncNickname
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "NICKNAME";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mNickname;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardNICKNAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"NICKNAME".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load NICKNAME from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mNickname = textEntry.getData();
		// Null and "" are both refused, so for an entity read from a vCard, getSource never ends
		// in "null".
		if (TextUtils.isEmpty(mNickname))
		{
			throw new IOException("empty NICKNAME");
		}
		mSourceEntry = textEntry;
	}


	public VCardNICKNAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncNickname.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// Returns true only when the vCard was changed; both flags are cleared, so a repeated call
		// returns false.
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mNickname);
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
		SyncNickname other = (SyncNickname) sourceEntity;
		mNickname = other.getNickname();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + mNickname;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// A different nickname yields a different source, so no separate value comparison is
		// needed.
		return sourceEquals(syncEntity);
	}


	@Override
	public String getNickname()
	{
		return mNickname;
	}
}
