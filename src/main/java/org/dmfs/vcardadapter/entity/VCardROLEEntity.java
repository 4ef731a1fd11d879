/*
 * Maps one ROLE vCard property to and from a synced contact's role. An instance built from a
 * parsed entry keeps that entry so commit can replace it later. An instance built from a sync
 * entity gets its value through copyFrom and starts modified with no entry. commit does nothing
 * unless the entity is modified or removed.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;

/**
 * Handles Roles in vCard format
 */
public class VCardROLEEntity extends VCardEntity implements SyncRole
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "ROLE";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mRole;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardROLEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"ROLE".equals(entry.getPropertyName()))
		{
			// The name is checked before the cast, so a wrong property fails here and not with a
			// ClassCastException.
			throw new IOException("can not load ROLE from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mRole = textEntry.getData();
		if (TextUtils.isEmpty(mRole))
		{
			throw new IOException("empty ROLE");
		}
		// The entry is kept only once it is known to be a non-empty ROLE.
		mSourceEntry = textEntry;
	}


	public VCardROLEEntity(SyncEntity syncEntity) throws Exception
	{
		// The source entry stays null, so the first commit adds a fresh ROLE entry.
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncRole.class.isInstance(syncEntity));
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			// Removing the old entry first means an update replaces the value instead of adding a
			// second ROLE.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (!mRemoved)
			{
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mRole);
				vcard.addEntity(mSourceEntry);
			}
			mRemoved = false;
			mModified = false;
			// true only when the card was changed; false means nothing was pending.
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncRole other = (SyncRole) sourceEntity;
		mRole = other.getRole();
		mModified = true;
	}


	/**
	 * A contact has one of these, so all of them share one source and isInSync compares the values.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncRole";
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// Every role shares one source, so the comparison of values decides. The cast is safe
		// because sourceEquals checked compatibility first.
		return sourceEquals(syncEntity)
			&& TextUtils.equals(mRole, ((SyncRole) syncEntity).getRole());
	}


	@Override
	public String getRole()
	{
		return mRole;
	}
}
