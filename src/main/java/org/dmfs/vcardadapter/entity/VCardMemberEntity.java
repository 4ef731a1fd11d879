/*
 * Wraps one member UID of a group vCard as a sync entity that a sync engine matches with a group
 * membership on the contacts side. It reads X-ADDRESSBOOKSERVER-MEMBER or MEMBER entries and
 * stores the bare UID, or it copies the UID from another SyncMember and marks itself modified.
 * commit always writes X-ADDRESSBOOKSERVER-MEMBER with a "urn:uuid:" prefix. A MEMBER entry read
 * from a vCard therefore comes back under the other property name once it is rewritten.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncMember;

/**
 * Handles Members of a group vCard, given by the UID of the member
 */
public class VCardMemberEntity extends VCardEntity implements SyncMember
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "X-ADDRESSBOOKSERVER-MEMBER";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mMemberUID;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardMemberEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!"X-ADDRESSBOOKSERVER-MEMBER".equals(entry.getPropertyName()) && !"MEMBER".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load X-ADDRESSBOOKSERVER-MEMBER from '" + entry.toString() + "'");
		}
		TextEntity textEntry = (TextEntity) entry;
		mMemberUID = textEntry.getData();
		// The prefix test ignores case, and the null check guards toLowerCase. "urn:uuid:" has
		// nine characters, so "URN:UUID:abc" becomes "abc".
		if (mMemberUID != null && mMemberUID.toLowerCase().startsWith("urn:uuid:"))
		{
			mMemberUID = mMemberUID.substring(9);
		}
		if (TextUtils.isEmpty(mMemberUID))
		{
			throw new IOException("empty X-ADDRESSBOOKSERVER-MEMBER");
		}
		mSourceEntry = textEntry;
	}


	public VCardMemberEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncMember.class.isInstance(syncEntity));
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
				// The prefix stripped on reading is added back, so a UID "abc" is written as
				// "urn:uuid:abc".
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, "urn:uuid:" + mMemberUID);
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
		SyncMember other = (SyncMember) sourceEntity;
		mMemberUID = other.getMemberUID();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncMember:" + mMemberUID;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	/**
	 * The UID is the only value, and it is already inside the source, so nothing is left to
	 * compare.
	 */
	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return sourceEquals(syncEntity);
	}


	@Override
	public String getMemberUID()
	{
		return mMemberUID;
	}
}
