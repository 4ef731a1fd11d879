/*
 * Wraps the ORG line of a vCard, with company and department, as a sync entity that a sync engine
 * matches with a contact's organization. Reading turns empty parts into null and refuses an entry
 * where both are empty. copyFrom takes both values from another SyncOrganization and marks the
 * entity modified. commit writes a two-part ORG entry in place of the kept one, with each null
 * written as "".
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.ORG;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncOrganization;

/**
 * Handles Company and department in vCard format
 */
public class VCardORGEntity extends VCardEntity implements SyncOrganization
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "ORG";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private StructuredTextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mCompany;
	private String mDepartment;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardORGEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"ORG".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load ORG from '" + entry.toString() + "'");
		}
		// The cast expects ORG as a StructuredTextEntity. Only the company and department parts
		// are read, by their ORG indices.
		StructuredTextEntity structuredEntry = (StructuredTextEntity) entry;
		mCompany = structuredEntry.getData(ORG.ORG_COMPANY);
		mDepartment = structuredEntry.getData(ORG.ORG_DEPARTMENT);
		// missing parts are null, as in the contacts provider
		mCompany = TextUtils.isEmpty(mCompany) ? null : mCompany;
		mDepartment = TextUtils.isEmpty(mDepartment) ? null : mDepartment;
		// An ORG with an empty company and a set department keeps only the department; with both
		// empty, it is refused.
		if (TextUtils.isEmpty(mCompany) && TextUtils.isEmpty(mDepartment))
		{
			throw new IOException("empty ORG");
		}
		mSourceEntry = structuredEntry;
	}


	public VCardORGEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncOrganization.class.isInstance(syncEntity));
	}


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
				// The ORG indices pick the two slots, so an entity with only a department writes
				// an empty company part rather than dropping it.
				String[] parts = new String[2];
				parts[ORG.ORG_COMPANY] = mCompany == null ? "" : mCompany;
				parts[ORG.ORG_DEPARTMENT] = mDepartment == null ? "" : mDepartment;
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
		SyncOrganization other = (SyncOrganization) sourceEntity;
		mCompany = other.getCompany();
		mDepartment = other.getDepartment();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// Both parts are compared null-safely, so a null company on both sides with equal
		// departments counts as in sync.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mCompany, ((SyncOrganization) syncEntity).getCompany())
			&& TextUtils.equals(mDepartment, ((SyncOrganization) syncEntity).getDepartment());
	}


	@Override
	public String getCompany()
	{
		return mCompany;
	}


	@Override
	public String getDepartment()
	{
		return mDepartment;
	}
}
