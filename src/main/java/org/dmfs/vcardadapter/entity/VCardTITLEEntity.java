/*
 * Maps one TITLE vCard property to and from a synced contact's job title. An instance built from a
 * parsed entry keeps that entry to replace later. One built from another sync entity starts
 * modified with no entry, so its first commit adds one. commit writes only when the entity is
 * modified or removed.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncTitle;

/**
 * Handles Job titles in vCard format
 */
public class VCardTITLEEntity extends VCardEntity implements SyncTitle
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "TITLE";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mTitle;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardTITLEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"TITLE".equals(entry.getPropertyName()))
		{
			// The name is checked first, so the cast below only ever sees a TITLE entry.
			throw new IOException("can not load TITLE from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mTitle = textEntry.getData();
		if (TextUtils.isEmpty(mTitle))
		{
			throw new IOException("empty TITLE");
		}
		// An empty value throws before this point, so the kept entry always carries a title.
		mSourceEntry = textEntry;
	}


	public VCardTITLEEntity(SyncEntity syncEntity) throws Exception
	{
		// The source entry stays null, so commit adds a new TITLE instead of replacing one.
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncTitle.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			// The old entry is removed before a new one is added, for removals as well, so at most
			// one TITLE is written by this entity.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mTitle);
				vcard.addEntity(mSourceEntry);
			}
			mRemoved = false;
			mModified = false;
			// true means the card was changed; with no pending change the card is left untouched
			// and false is returned.
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncTitle other = (SyncTitle) sourceEntity;
		mTitle = other.getTitle();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncTitle";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// All titles share one source, so the values decide. The cast follows a passed
		// compatibility check, and null equals null.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mTitle, ((SyncTitle) syncEntity).getTitle());
	}


	@Override
	public String getTitle()
	{
		return mTitle;
	}
}
