/*
 * Wraps the X-PHONETIC-LAST-NAME line of a vCard, a phonetic family name, as a sync entity that a
 * sync engine matches with the phonetic family name of a contact. It is built either from a parsed
 * entry, which it keeps, or from another SyncPhoneticLastName whose value it copies and marks
 * modified. commit writes only while SyncAdapter.SYNC_PHONETIC_NAMES is set. It then swaps the
 * kept entry for a new one with an empty group name.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;

/**
 * Handles Phonetic family names in vCard format
 */
public class VCardPHONETICLASTNAMEEntity extends VCardEntity implements SyncPhoneticLastName
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-LAST-NAME";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mPhoneticLastName;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardPHONETICLASTNAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-PHONETIC-LAST-NAME".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load X-PHONETIC-LAST-NAME from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mPhoneticLastName = textEntry.getData();
		// An entry without text yields no entity, so a value read from a vCard is never null or
		// "".
		if (TextUtils.isEmpty(mPhoneticLastName))
		{
			throw new IOException("empty X-PHONETIC-LAST-NAME");
		}
		mSourceEntry = textEntry;
	}


	public VCardPHONETICLASTNAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPhoneticLastName.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			return false;
		}
		// Reached only while phonetic names are synced; a removal or change made while the flag
		// was off is written at the first commit after it is set.
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			// On removal nothing is added, so the vCard loses its X-PHONETIC-LAST-NAME from this
			// entity.
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPhoneticLastName);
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
		SyncPhoneticLastName other = (SyncPhoneticLastName) sourceEntity;
		mPhoneticLastName = other.getPhoneticLastName();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// TextUtils.equals treats two nulls as equal and null and "" as different.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mPhoneticLastName, ((SyncPhoneticLastName) syncEntity).getPhoneticLastName());
	}


	@Override
	public String getPhoneticLastName()
	{
		return mPhoneticLastName;
	}
}
