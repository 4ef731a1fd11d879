/*
 * Maps a vCard X-ANNIVERSARY date line to an anniversary sync entity. Reading parses the date and
 * keeps the entry. When the entity was changed or removed, commit replaces that entry with a new
 * ungrouped one holding the current date. All anniversaries share one source, so the date alone
 * decides isInSync.
 */
package org.dmfs.vcardadapter.entity;


import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;

/**
 * Handles Anniversaries in vCard format
 */
public class VCardANNIVERSARYEntity extends VCardEntity implements SyncAnniversary
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-ANNIVERSARY";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private DateEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private Date mAnniversary;


	/**
	 * Read the entity from a vCard entry.
	 */
	public VCardANNIVERSARYEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-ANNIVERSARY".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load X-ANNIVERSARY from '" + entry.toString() + "'");
		}
		DateEntity dateEntry = (DateEntity) entry;
		try
		{
			mAnniversary = dateEntry.getData();
		}
		catch (ParseException e)
		{
			// A parse failure becomes an unchecked IllegalArgumentException, and the
			// ParseException is not kept as its cause.
			throw new IllegalArgumentException("invalid date");
		}
		// The entry is kept only after a successful parse, so commit removes exactly this line.
		mSourceEntry = dateEntry;
	}


	public VCardANNIVERSARYEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncAnniversary.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			// The old line goes first so the vCard holds one anniversary after the commit.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (DateEntity) VCard.createEntity("", VCARD_PROPERTY, mAnniversary);
				vcard.addEntity(mSourceEntry);
			}
			mRemoved = false;
			mModified = false;
			// Clearing both flags makes a later commit without changes return false.
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncAnniversary other = (SyncAnniversary) sourceEntity;
		// As for birthdays, a null date leaves the old value and the modified flag unchanged.
		if (other.getAnniversary() != null)
		{
			mAnniversary = other.getAnniversary();
			mModified = true;
		}
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// A null date is never in sync, even against another null date, so such a pair always
		// counts as changed.
		return sourceEquals(syncEntity)
			&& mAnniversary != null && mAnniversary.equals(((SyncAnniversary) syncEntity).getAnniversary());
	}


	@Override
	public Date getAnniversary()
	{
		return mAnniversary;
	}
}
