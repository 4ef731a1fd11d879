package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;

/**
 * Haendelt Geburtstage im VCard Format
 */
public class VCardBDAYEntity extends VCardEntity implements SyncBirthday
{
	/**
	 * Das Log Tag
	 */
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardBDAYEntity";

	/**
	 * Der Name unter dem diese Entity im VCard Dokument geführt wird
	 */
	public final static String VCARD_PROPERTY = "BDAY";

	/**
	 * Der Quell Eintrag im VCard Format
	 */
	private DateEntity mSourceEntry = null;

	/**
	 * Der Geburtstag
	 */
	private Date mBirthday;

	/**
	 * Initialisiert den Geburtstag aus einem vCard Eintrag
	 * 
	 * @param entry
	 *            der vCard Eintrag
	 */
	public VCardBDAYEntity(MimeDirEntity entry) throws Exception
	{
		super();
		String name = entry.getPropertyName();
		// The name is checked before the cast below, so a property other than BDAY fails with
		// IOException rather than ClassCastException.
		if (!VCARD_PROPERTY.equals((name)))
		{
			throw new IOException("can not load contact");
		}
		DateEntity dateEntry = (DateEntity) entry;
		try
		{
			mBirthday = dateEntry.getData();
		}
		catch (ParseException e)
		{
			// A date that cannot be parsed produces no entity. The caller sees
			// IllegalArgumentException instead of ParseException.
			throw new IllegalArgumentException("invalid birthday");
		}
		mSourceEntry = (DateEntity) entry;
	}

	/**
	 * Initialisiert den Geburtstag aus einer SyncEntity
	 * 
	 * @param syncEntity
	 *            die Quell Entity
	 */
	public VCardBDAYEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	/**
	 * Prüft ob die SyncClass einem Quell Eintrag entspricht
	 */
	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncBirthday.class.isInstance(syncEntity));
	}

	/**
	 * Überträgt die Änderungen in die VCard
	 */
	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			// Removal takes priority over modification. Both flags and the source entry are
			// cleared, so the next commit returns false.
			if (mRemoved)
			{
				vcard.removeEntity(mSourceEntry);
				mRemoved = false;
				mModified = false;
				mSourceEntry = null;
				return true;
			}

			if (mModified)
			{
				// An entity built from a SyncEntity has no source entry, so it only adds.
				if (mSourceEntry != null)
				{
					vcard.removeEntity(mSourceEntry);
				}
				mSourceEntry = (DateEntity) VCard.createEntity("", VCARD_PROPERTY, mBirthday);
				vcard.addEntity(mSourceEntry);
			}
			mModified = false;
			return true;
		}
		return false;
	}

	/**
	 * Übernimmt einen Wert von einem Eintrag
	 * 
	 * @param sourceEntity
	 *            der Quell-Eintrag
	 */
	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		Date birthday = ((SyncBirthday) sourceEntity).getBirthday();

		// A null birthday leaves the old value and the modified flag unchanged, so a cleared
		// birthday is never carried over here.
		if (birthday != null)
		{
			mBirthday = birthday;
			mModified = true;
		}
	}

	/**
	 * Liefert den Daten String
	 */
	@Override
	public String getSource()
	{
		// This key is the same for every birthday, so sourceEquals matches any SyncBirthday.
		// isInSync then compares the dates.
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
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
	 * Prüft ob der Geburtstag in Ordnung ist
	 */
	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// A null birthday is never in sync.
		return sourceEquals(syncEntity) && mBirthday != null && mBirthday.equals(((SyncBirthday) syncEntity).getBirthday());

	}

	/**
	 * Liefert den Geburtstag zurück
	 */
	@Override
	public Date getBirthday()
	{
		return mBirthday;
	}
}
