/*
 * Wraps one EMAIL line of a vCard as a sync entity with an address, an Email type code and an
 * optional custom label, so a sync engine can compare it with an e-mail row of a contact and write
 * changes back. It is built either from a parsed vCard entry, which it keeps, or from another
 * SyncEmail whose values it copies and marks modified. setLabel can later attach the X-ABLABEL
 * entry of the same group. commit then swaps the kept entries for fresh ones in the vCard.
 * sourceEquals matches entities by address, and isInSync also compares type and label.
 */
package org.dmfs.vcardadapter.entity;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.EMAIL;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Handles E-mail addresses in vCard format
 */
public class VCardEMAILEntity extends VCardEntity implements SyncEmail
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "EMAIL";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The X-ABLABEL entry of the same group, if any
	 */
	private TextEntity mLabelEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mAddress;
	/**
	 * mType holds an Email.TYPE_* code taken from the entry or from an Apple label. setLabel sets
	 * mLabel only for TYPE_CUSTOM, while copyFrom takes the source's label as it is.
	 */
	private int mType;
	private String mLabel;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardEMAILEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"EMAIL".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load EMAIL from '" + entry.toString() + "'");
		}
		// The cast expects the parser to give EMAIL as a TextEntity; any other kind fails with a
		// ClassCastException.
		TextEntity textEntry = (TextEntity) entry;
		mAddress = textEntry.getData();
		mType = textEntry.getType();
		// Null and "" both fail here, so an entity read from a vCard always has an address and
		// getSource never ends in "null".
		if (TextUtils.isEmpty(mAddress))
		{
			throw new IOException("empty EMAIL");
		}
		// Kept so commit can remove exactly this entry when it replaces it.
		mSourceEntry = textEntry;
	}


	public VCardEMAILEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncEmail.class.isInstance(syncEntity));
	}


	/**
	 * An Apple label of the entry's group gives the type, or a custom type with this label.
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		// Kept so commit removes the label together with the EMAIL entry.
		mLabelEntry = labelEntity;
		String label = EMAIL.getCustomLabel(labelEntity.getData());
		mType = EMAIL.mapLabelToType(label);
		// A label that maps to a standard type is dropped, so isInSync then compares null with the
		// other side's label.
		mLabel = mType == Email.TYPE_CUSTOM ? label : null;
	}


	/**
	 * The old entries are removed before freeGroup runs, which frees their group. A rewritten
	 * labelled address can therefore get its old group back, for example item1 again when item1
	 * held only this pair.
	 */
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
			if (mLabelEntry != null)
			{
				vcard.removeEntity(mLabelEntry);
				mLabelEntry = null;
			}
			if (!mRemoved)
			{
				// Null means the type needs no X-ABLABEL and the entry gets an empty group;
				// otherwise both new entries share the group from freeGroup.
				String label = EMAIL.getLabelFromType(mType, mLabel);
				String group = label == null ? "" : VCardLabels.freeGroup(vcard);
				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mAddress);
				mSourceEntry.setType(mType);
				vcard.addEntity(mSourceEntry);
				if (label != null)
				{
					mLabelEntry = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
					vcard.addEntity(mLabelEntry);
				}
			}
			// Clearing both flags makes a second commit without changes return false and leave the
			// vCard alone.
			mRemoved = false;
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncEmail other = (SyncEmail) sourceEntity;
		mAddress = other.getAddress();
		mType = other.getType();
		mLabel = other.getLabel();
		// Marking the entity modified makes the next commit write these values even though no
		// source entry exists yet.
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + mAddress;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The addresses already match through getSource, so only type and label remain to compare;
		// TextUtils.equals counts two nulls as equal.
		return sourceEquals(syncEntity)
			&& mType == ((SyncEmail) syncEntity).getType()
			&& TextUtils.equals(mLabel, ((SyncEmail) syncEntity).getLabel());
	}


	@Override
	public String getAddress()
	{
		return mAddress;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getLabel()
	{
		return mLabel;
	}
}
