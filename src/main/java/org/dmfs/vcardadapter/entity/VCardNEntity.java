/*
 * Wraps the N line of a vCard as a sync entity that a sync engine matches with a contact's
 * structured name. The name is split into family, given and middle names, prefixes and suffixes.
 * Reading turns each empty part into null and refuses an entry whose parts are all empty. copyFrom
 * takes the five values from another SyncStructuredName and marks the entity modified. commit
 * rebuilds a five-part N entry, writing each null as an empty part, and puts it in place of the
 * kept entry; isInSync compares all five parts.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.N;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncStructuredName;

/**
 * Handles Structured names in vCard format
 */
public class VCardNEntity extends VCardEntity implements SyncStructuredName
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "N";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private StructuredTextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mFamilyName;
	private String mGivenName;
	private String mMiddleName;
	private String mPrefix;
	private String mSuffix;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardNEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"N".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load N from '" + entry.toString() + "'");
		}
		// The cast expects the parser to give N as a StructuredTextEntity; each part is read by
		// its N index.
		StructuredTextEntity nEntry = (StructuredTextEntity) entry;
		mFamilyName = nEntry.getData(N.FAMILY_NAME);
		mGivenName = nEntry.getData(N.GIVEN_NAME);
		mMiddleName = nEntry.getData(N.MIDDLE_NAME);
		mPrefix = nEntry.getData(N.PREFIXES);
		mSuffix = nEntry.getData(N.SUFFIXES);
		// missing parts are null, as in the contacts provider
		mFamilyName = TextUtils.isEmpty(mFamilyName) ? null : mFamilyName;
		mGivenName = TextUtils.isEmpty(mGivenName) ? null : mGivenName;
		mMiddleName = TextUtils.isEmpty(mMiddleName) ? null : mMiddleName;
		mPrefix = TextUtils.isEmpty(mPrefix) ? null : mPrefix;
		mSuffix = TextUtils.isEmpty(mSuffix) ? null : mSuffix;
		if (TextUtils.isEmpty(mFamilyName) && TextUtils.isEmpty(mGivenName) && TextUtils.isEmpty(mMiddleName) && TextUtils.isEmpty(mPrefix) && TextUtils.isEmpty(mSuffix))
		{
			throw new IOException("empty N");
		}
		// Kept so commit can remove exactly this entry when it replaces it.
		mSourceEntry = nEntry;
	}


	public VCardNEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncStructuredName.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// On removal the old N entry is only taken out and nothing is added.
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				// The N constants pick the five slots, and each null becomes "" so the entry keeps
				// all five parts. For example, with only a given name set, four parts are empty
				// and one is filled.
				String[] parts = new String[5];
				parts[N.FAMILY_NAME] = mFamilyName == null ? "" : mFamilyName;
				parts[N.GIVEN_NAME] = mGivenName == null ? "" : mGivenName;
				parts[N.MIDDLE_NAME] = mMiddleName == null ? "" : mMiddleName;
				parts[N.PREFIXES] = mPrefix == null ? "" : mPrefix;
				parts[N.SUFFIXES] = mSuffix == null ? "" : mSuffix;
				mSourceEntry = (StructuredTextEntity) VCard.createEntity("", VCARD_PROPERTY, parts);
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
		SyncStructuredName other = (SyncStructuredName) sourceEntity;
		mFamilyName = other.getFamilyName();
		mGivenName = other.getGivenName();
		mMiddleName = other.getMiddleName();
		mPrefix = other.getPrefix();
		mSuffix = other.getSuffix();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncStructuredName";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// Every part is compared null-safely; a part that is "" on one side and null on the other
		// still makes the two entities differ.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mFamilyName, ((SyncStructuredName) syncEntity).getFamilyName())
			&& TextUtils.equals(mGivenName, ((SyncStructuredName) syncEntity).getGivenName())
			&& TextUtils.equals(mMiddleName, ((SyncStructuredName) syncEntity).getMiddleName())
			&& TextUtils.equals(mPrefix, ((SyncStructuredName) syncEntity).getPrefix())
			&& TextUtils.equals(mSuffix, ((SyncStructuredName) syncEntity).getSuffix());
	}


	@Override
	public String getFamilyName()
	{
		return mFamilyName;
	}


	@Override
	public String getGivenName()
	{
		return mGivenName;
	}


	@Override
	public String getMiddleName()
	{
		return mMiddleName;
	}


	@Override
	public String getPrefix()
	{
		return mPrefix;
	}


	@Override
	public String getSuffix()
	{
		return mSuffix;
	}
}
