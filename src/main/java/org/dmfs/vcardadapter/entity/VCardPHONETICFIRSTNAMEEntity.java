/*
 * Wraps the X-PHONETIC-FIRST-NAME line of a vCard, a phonetic given name, as a sync entity that a
 * sync engine matches with the phonetic given name of a contact. It is built either from a parsed
 * entry, which it keeps, or from another SyncPhoneticFirstName whose value it copies and marks
 * modified. commit writes changes only while SyncAdapter.SYNC_PHONETIC_NAMES is set. It then
 * replaces the kept entry with a new one that has an empty group name.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;

/**
 * Handles Phonetic given names in vCard format
 */
public class VCardPHONETICFIRSTNAMEEntity extends VCardEntity implements SyncPhoneticFirstName
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-FIRST-NAME";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mPhoneticFirstName;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardPHONETICFIRSTNAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-PHONETIC-FIRST-NAME".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load X-PHONETIC-FIRST-NAME from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mPhoneticFirstName = textEntry.getData();
		// Null and "" are refused, so an entity read from a vCard always has a value.
		if (TextUtils.isEmpty(mPhoneticFirstName))
		{
			throw new IOException("empty X-PHONETIC-FIRST-NAME");
		}
		mSourceEntry = textEntry;
	}


	public VCardPHONETICFIRSTNAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPhoneticFirstName.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			return false;
		}
		// The flag is tested before the change flags, so even a removal leaves the entry in the
		// vCard while syncing of this kind is off.
		if (mModified || mRemoved)
		{
			// The old entry is removed first, so a changed value replaces the entry rather than
			// adding a second one.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPhoneticFirstName);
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
		SyncPhoneticFirstName other = (SyncPhoneticFirstName) sourceEntity;
		mPhoneticFirstName = other.getPhoneticFirstName();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The one value is compared null-safely, and it is the only thing that tells two of these
		// entities apart.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mPhoneticFirstName, ((SyncPhoneticFirstName) syncEntity).getPhoneticFirstName());
	}


	@Override
	public String getPhoneticFirstName()
	{
		return mPhoneticFirstName;
	}
}
