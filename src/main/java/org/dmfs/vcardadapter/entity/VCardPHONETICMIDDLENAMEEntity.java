/*
 * Maps one X-PHONETIC-MIDDLE-NAME vCard property to and from a synced contact's phonetic middle
 * name. An instance starts in one of two ways. From a parsed entry, it keeps that entry as its
 * source. From another sync entity, the super constructor copies the value and marks the instance
 * modified. commit later swaps the kept entry in the card for a fresh one, or drops it when the
 * entity is removed, and then clears the pending flags. It writes nothing while phonetic names are
 * switched off in SyncAdapter.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;

/**
 * Handles Phonetic middle names in vCard format
 */
public class VCardPHONETICMIDDLENAMEEntity extends VCardEntity implements SyncPhoneticMiddleName
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-MIDDLE-NAME";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mPhoneticMiddleName;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardPHONETICMIDDLENAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-PHONETIC-MIDDLE-NAME".equals(entry.getPropertyName()))
		{
			// The name is checked before the cast below, so a wrong property fails with this
			// message and not with a ClassCastException.
			throw new IOException("can not load X-PHONETIC-MIDDLE-NAME from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mPhoneticMiddleName = textEntry.getData();
		if (TextUtils.isEmpty(mPhoneticMiddleName))
		{
			throw new IOException("empty X-PHONETIC-MIDDLE-NAME");
		}
		// The entry is kept only after both checks pass, so a refused entry is never one that
		// commit later removes.
		mSourceEntry = textEntry;
	}


	public VCardPHONETICMIDDLENAMEEntity(SyncEntity syncEntity) throws Exception
	{
		// No source entry is set here, so the first commit adds a new entry instead of replacing
		// one. copyFrom must not set mSourceEntry, because its null initializer runs after this
		// call.
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPhoneticMiddleName.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			// The flags are left set, so the change is written by a later commit once the switch
			// is on.
			return false;
		}
		if (mModified || mRemoved)
		{
			// The old entry is removed for updates and removals alike, before any new one is
			// added, so the card never holds two values for this entity.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPhoneticMiddleName);
				vcard.addEntity(mSourceEntry);
			}
			// The flags are cleared only once the card has changed, and true tells the caller that
			// the card was altered.
			mRemoved = false;
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncPhoneticMiddleName other = (SyncPhoneticMiddleName) sourceEntity;
		mPhoneticMiddleName = other.getPhoneticMiddleName();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The source is fixed, so sourceEquals holds for any compatible entity and the value
		// decides. The cast is reached only after isCompatible passed. TextUtils.equals treats two
		// nulls as equal but null and "" as different.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mPhoneticMiddleName, ((SyncPhoneticMiddleName) syncEntity).getPhoneticMiddleName());
	}


	@Override
	public String getPhoneticMiddleName()
	{
		return mPhoneticMiddleName;
	}
}
