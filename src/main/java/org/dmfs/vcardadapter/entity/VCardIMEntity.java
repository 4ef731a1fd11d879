package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.net.URI;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.log.Log;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.IM;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncIM;

/**
 * Haendelt Instant-Messaging-Adressen im VCard Format
 */
public class VCardIMEntity extends VCardEntity implements SyncIM
{
	/**
	 * Das Log Tag
	 */
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardIMEntity";

	/**
	 * Der Name unter dem diese Entity im VCard Dokument geführt wird
	 */
	public final static String VCARD_PROPERTY = "IMPP";

	/**
	 * Der Quell Eintrag im VCard Format
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The typed property written together with the IMPP entry in mSourceEntry, if any
	 */
	private TextEntity mTypedEntry = null;

	/**
	 * Die IM Adresse
	 */
	private String mAddr;

	/**
	 * Die IM Daten
	 */
	private int mImType;
	private String mCustom;

	/**
	 * Die Art der Adresse
	 */
	private int mType;

	/**
	 * Initialisiert die IM Adresse aus einem vCard Eintrag
	 * 
	 * @param entry
	 *            der vCard Eintrag
	 */
	public VCardIMEntity(MimeDirEntity entry) throws Exception
	{
		super();
		String name = entry.getPropertyName();
		if (VCARD_PROPERTY.equals(name))
		{
			// IMPP Eintrag: Dienst und Adresse stecken in der URI
			TextEntity textEntry = (TextEntity) entry;
			// URI.create throws IllegalArgumentException on an unparseable value. For
			// "xmpp:user@host" the scheme is "xmpp" and the address is "user@host".
			URI uri = URI.create(textEntry.getData());

			mAddr = uri.getSchemeSpecificPart();
			mImType = IM.getAndroidIMType(uri.getScheme(), textEntry.getParam("X-SERVICE-TYPE"), null);
			// -1 means no predefined type matched, so the service name is kept in mCustom instead.
			if (mImType == -1)
			{
				mCustom = IM.getAndroidCustomIMType(uri.getScheme(), textEntry.getParam("X-SERVICE-TYPE"));
			}
			mType = textEntry.getType();
		}
		else if (IM.vCardTypeExists(name))
		{
			// For a property known to IM, the property name identifies the service and the whole
			// value is the address.
			TextEntity textEntry = (TextEntity) entry;
			mImType = IM.getAndroidIMType(null, null, name);
			if (mImType == -1)
			{
				mCustom = IM.getAndroidCustomIMType(name, null);
			}
			mAddr = textEntry.getData();
			mType = textEntry.getType();
		}
		else
		{
			throw new IOException("can not load im from '" + entry.toString() + "'");
		}
		mSourceEntry = (TextEntity) entry;

		Log.v(TAG, "Create VCard entity IM from entry " + mAddr + "  " + mImType + "  " + mCustom + "  from '" + entry.toString() + "'");
	}

	/**
	 * Initialisiert die IM Adresse aus einer SyncEntity
	 * 
	 * @param syncEntity
	 *            die Quell Entity
	 */
	public VCardIMEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	/**
	 * Prüft ob die SyncClass einem Quell Eintrag entspricht
	 */
	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncIM.class.isInstance(syncEntity));
	}

	/**
	 * Überträgt die Änderungen in die VCard
	 */
	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// While SYNC_IM is off nothing is written and the flags stay set, so the change is kept
		// for a later commit.
		if (!SyncAdapter.SYNC_IM)
		{
			return false;
		}
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				vcard.removeEntity(mSourceEntry);
				vcard.removeEntity(mTypedEntry);
				mRemoved = false;
				mModified = false;
				mSourceEntry = null;
				mTypedEntry = null;
				return true;
			}

			if (mModified)
			{
				if (mSourceEntry != null)
				{
					vcard.removeEntity(mSourceEntry);
				}
				vcard.removeEntity(mTypedEntry);
				mSourceEntry = null;
				mTypedEntry = null;
				// A null address only removes the old entry, yet commit still reports a change.
				if (mAddr != null)
				{

					Log.v(TAG, "create im " + mImType + "   " + mCustom + "  " + mAddr);
					String type = IM.getVCardIMType(mImType, mCustom);
					String serviceType = IM.getVCardServiceType(mImType, mCustom);
					// Both a typed property and an IMPP entry may be written. mSourceEntry keeps
					// the last one added and mTypedEntry the typed one before it, so a later
					// commit removes both.
					if (IM.vCardTypeExists(type))
					{
						mSourceEntry = (TextEntity) VCard.createEntity("", type, mAddr);
						// Type 3 is left off the written entry; any other type is set.
						if (mType != 3)
						{
							mSourceEntry.setType(mType);
						}
						vcard.addEntity(mSourceEntry);
					}
					if (serviceType != null)
					{
						mTypedEntry = mSourceEntry;
						// The scheme for the service is prefixed to the address to form the IMPP
						// value.
						mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, IM.getSchemaForService(serviceType) + mAddr);
						if (mType != 3)
						{
							mSourceEntry.setType(mType);
						}
						mSourceEntry.setParam("X-SERVICE-TYPE", serviceType);
						vcard.addEntity(mSourceEntry);
					}

				}

			}

			mModified = false;
			return true;
		}
		return false;
	}

	/**
	 * Übernimmt Adresse und Art von der Quelle
	 */
	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		mAddr = ((SyncIM) sourceEntity).getAddr();
		mType = ((SyncIM) sourceEntity).getType();
		mImType = ((SyncIM) sourceEntity).getIMType();
		mCustom = ((SyncIM) sourceEntity).getCustom();
		mModified = true;
	}

	/**
	 * Liefert den Daten String
	 */
	@Override
	public String getSource()
	{
		// The key contains the custom name when the type is -1, otherwise the number. For example,
		// type 5 and "a@b" give "org.dmfs.sync.entities.contacts.SyncIM5:a@b". A different address
		// therefore counts as a different entity.
		return ("org.dmfs.sync.entities.contacts.SyncIM" + (mImType == -1 ? mCustom : mImType) + ":" + mAddr);
	}

	/**
	 * Prüft ob die Quelle übereinstimmt
	 */
	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}

	/**
	 * Prüft ob Adresse und Art stimmen
	 */
	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The address is already part of the source key, so only the address type is compared
		// here.
		return sourceEquals(syncEntity) && mType == ((SyncIM) syncEntity).getType();
	}

	/**
	 * Liefert die Art der Adresse
	 */
	@Override
	public int getType()
	{
		return mType;
	}

	/**
	 * Liefert die Adresse
	 */
	@Override
	public String getAddr()
	{
		return mAddr;
	}

	/**
	 * -1 means the service is named by getCustom().
	 */
	@Override
	public int getIMType()
	{
		return mImType;
	}

	@Override
	public String getCustom()
	{
		return mCustom;
	}
}
