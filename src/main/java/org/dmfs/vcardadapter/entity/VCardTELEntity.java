/*
 * Maps a vCard TEL property, or X-MS-TEL on read, to and from a synced phone number with its type
 * and custom label. A number may also have an X-ABLABEL entry in the same group, handed in through
 * setLabel. That entry then overrides the type taken from the TEL parameters. commit rewrites both
 * entries together: it removes the old pair and writes the number with its type. When the type
 * needs a label, it also writes an X-ABLABEL, and a shared group ties the two entries. The number
 * is part of the source, so a changed number counts as a different phone entity.
 */
package org.dmfs.vcardadapter.entity;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.TEL;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Handles Phone numbers in vCard format
 */
public class VCardTELEntity extends VCardEntity implements SyncPhone
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "TEL";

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
	private String mNumber;
	private int mType;
	private String mLabel;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardTELEntity(MimeDirEntity entry) throws Exception
	{
		super();
		// Both names are accepted, but commit always writes TEL, so a read X-MS-TEL entry is
		// replaced by a TEL entry on its next write.
		if (!"TEL".equals(entry.getPropertyName()) && !"X-MS-TEL".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load TEL from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mNumber = textEntry.getData();
		// X-MS-TEL has no type mapper, it's read as a phone of type other
		mType = VCARD_PROPERTY.equals(entry.getPropertyName()) ? textEntry.getType() : Phone.TYPE_OTHER;
		if (TextUtils.isEmpty(mNumber))
		{
			throw new IOException("empty TEL");
		}
		// The entry is kept only after the number proves non-empty.
		mSourceEntry = textEntry;
	}


	public VCardTELEntity(SyncEntity syncEntity) throws Exception
	{
		// Both entry fields stay null, so the first commit writes new entries and removes nothing.
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPhone.class.isInstance(syncEntity));
	}


	/**
	 * An Apple label of the entry's group gives the type, or a custom type with this label.
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		mLabelEntry = labelEntity;
		String label = TEL.getCustomLabel(labelEntity.getData());
		// For example, a label that maps to a standard type leaves mLabel null. A label that maps
		// to TYPE_CUSTOM keeps its text, and commit writes that text back.
		mType = TEL.mapLabelToType(label);
		mLabel = mType == Phone.TYPE_CUSTOM ? label : null;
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
			// The label entry goes with its number, or an unpaired X-ABLABEL would be left in the
			// card.
			if (mLabelEntry != null)
			{
				vcard.removeEntity(mLabelEntry);
				mLabelEntry = null;
			}
			if (!mRemoved)
			{
				String label = TEL.getLabelFromType(mType, mLabel);
				// A group is used only when a label is written. The TEL entry and the X-ABLABEL
				// entry then share the group from VCardLabels.freeGroup, and that pairing links
				// the label to this number.
				String group = label == null ? "" : VCardLabels.freeGroup(vcard);
				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mNumber);
				// The type is stored on the new TEL entry too, so a standard type survives even
				// when no label is written.
				mSourceEntry.setType(mType);
				vcard.addEntity(mSourceEntry);
				if (label != null)
				{
					mLabelEntry = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
					vcard.addEntity(mLabelEntry);
				}
			}
			mRemoved = false;
			// Flags are cleared only after both entries are written.
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		SyncPhone other = (SyncPhone) sourceEntity;
		mNumber = other.getNumber();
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
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + mNumber;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// Once the numbers match through the source, the type is compared as an int and the label
		// is compared null-safely.
		return sourceEquals(syncEntity)
			&& mType == ((SyncPhone) syncEntity).getType()
			&& TextUtils.equals(mLabel, ((SyncPhone) syncEntity).getLabel());
	}


	@Override
	public String getNumber()
	{
		return mNumber;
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
