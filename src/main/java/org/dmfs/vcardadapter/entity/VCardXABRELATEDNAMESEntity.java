/*
 * Maps an X-ABRELATEDNAMES vCard property to and from a synced relation: a related person's name
 * with a relation type and custom label. An X-ABLABEL entry in the same group, passed in through
 * setLabel, overrides the type read from the entry. commit rewrites the name entry and, when
 * needed, a label entry sharing its group. While relations are switched off in SyncAdapter, commit
 * writes nothing and keeps changes pending. The name is part of the source, so renaming gives a
 * different relation.
 */
package org.dmfs.vcardadapter.entity;

import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.Relations;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelation;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Handles Related persons in vCard format
 */
public class VCardXABRELATEDNAMESEntity extends VCardEntity implements SyncRelation
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-ABRELATEDNAMES";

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
	private String mName;
	private int mType;
	private String mLabel;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardXABRELATEDNAMESEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-ABRELATEDNAMES".equals(entry.getPropertyName()))
		{
			// A wrong property fails before the cast, so only X-ABRELATEDNAMES entries are read.
			throw new IOException("can not load X-ABRELATEDNAMES from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mName = textEntry.getData();
		// The type from the entry's parameters is provisional; a label passed to setLabel replaces
		// it.
		mType = textEntry.getType();
		if (TextUtils.isEmpty(mName))
		{
			throw new IOException("empty X-ABRELATEDNAMES");
		}
		// The entry is kept only after the name proves non-empty.
		mSourceEntry = textEntry;
	}


	public VCardXABRELATEDNAMESEntity(SyncEntity syncEntity) throws Exception
	{
		// Both entry fields stay null, so the first commit adds entries without removing any.
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncRelation.class.isInstance(syncEntity));
	}


	/**
	 * An Apple label of the entry's group gives the type, or a custom type with this label.
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		mLabelEntry = labelEntity;
		String label = Relations.getCustomLabel(labelEntity.getData());
		// For example, a label that maps to a standard relation type leaves mLabel null. One that
		// maps to TYPE_CUSTOM keeps its text for commit to write back.
		mType = Relations.mapLabelToType(label);
		mLabel = mType == Relation.TYPE_CUSTOM ? label : null;
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// nothing is written while this kind is not synced, the changes stay pending
		if (!SyncAdapter.SYNC_RELATIONS)
		{
			// Returning before the flag check leaves mModified and mRemoved set, so the change is
			// written by a later commit once relations are synced.
			return false;
		}
		if (mModified || mRemoved)
		{
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			// The label entry is dropped with its name, since a kept X-ABLABEL would point at a
			// group with no name in it.
			if (mLabelEntry != null)
			{
				vcard.removeEntity(mLabelEntry);
				mLabelEntry = null;
			}
			if (!mRemoved)
			{
				String label = Relations.getLabelFromType(mType, mLabel);
				// Only a written label needs a group. The name and the X-ABLABEL then share the
				// group from VCardLabels.freeGroup, which pairs them.
				String group = label == null ? "" : VCardLabels.freeGroup(vcard);
				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mName);
				// The type goes on the name entry as well, so a standard relation needs no label
				// entry.
				mSourceEntry.setType(mType);
				vcard.addEntity(mSourceEntry);
				if (label != null)
				{
					mLabelEntry = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
					vcard.addEntity(mLabelEntry);
				}
			}
			// Flags are cleared only after the card reflects the entity.
			mRemoved = false;
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncRelation other = (SyncRelation) sourceEntity;
		mName = other.getName();
		mType = other.getType();
		mLabel = other.getLabel();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncRelation:" + mName;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// A matching source means the same name, so only the type and label remain to compare. The
		// casts follow a passed compatibility check.
		return sourceEquals(syncEntity)
			&& mType == ((SyncRelation) syncEntity).getType()
			&& TextUtils.equals(mLabel, ((SyncRelation) syncEntity).getLabel());
	}


	@Override
	public String getName()
	{
		return mName;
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
