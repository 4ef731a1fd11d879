package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Diese abstrakte Klasse dient als gemeinsame Basis der VCard-Entries.
 */
public abstract class VCardEntity implements SyncEntity
{

	/**
	 * Keine experimentellen Features
	 */
	private final static int FEATURES = 0;

	/**
	 * Der Status des Eintrags.
	 */
	protected int mStatus = 5;

	/**
	 * Gibt an ob der Eintrag geändert wurde
	 */
	protected boolean mModified = false;

	/**
	 * Gibt an ob der Eintrag geloescht werden soll
	 */
	protected boolean mRemoved = false;

	/**
	 * Eintrag ohne Daten per Default erstellen.
	 */
	protected VCardEntity() throws Exception
	{

	}

	/**
	 * Das SyncEntity per Kopier-Konstruktor erstellen.
	 * 
	 * @param syncEntity
	 *            Die SyncEntity Quelle
	 */
	protected VCardEntity(SyncEntity syncEntity) throws Exception
	{
		// This runs inside the super constructor, before subclass field initialisers. A subclass
		// field that copyFrom sets must have no explicit initialiser, or the initialiser
		// overwrites it once super() returns.
		if (!isCompatible(syncEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		// Only this path sets status 6. Entries read from a vCard keep 5.
		mStatus = 6;
		copyFrom(syncEntity);
	}

	/**
	 * Liefert den Status des Eintrags zurück.
	 * 
	 * @return int
	 */
	@Override
	public int getStatus()
	{
		return mStatus;
	}

	/**
	 * Loescht das Objekt
	 */
	public void remove()
	{
		// Both flags are set, and commit checks mRemoved first.
		mRemoved = true;
		mModified = true;
	}

	/**
	 * Prüft ob der Eintrag geändert wurde.
	 * 
	 * @return wahr wenn der Eintrag geändert wurde.
	 */
	public boolean isModified()
	{
		return mModified;
	}

	/**
	 * Prüft ob die SyncClass einem Quell Eintrag entspricht
	 * 
	 * @return wahr wenn die SyncClass Quell kompatibel ist
	 */
	protected abstract boolean isCompatible(SyncEntity syncEntity);

	/**
	 * Überprüft welche Spezial Funktionen die Implementation unterstuetzt.
	 * 
	 * @param features
	 *            Die Features Flags
	 * @return wahr wenn alle Flags unterstuetzt werden
	 */
	@Override
	public boolean hasEntityFeatures(int features)
	{
		// FEATURES is 0, so this is true only for features == 0.
		return (FEATURES & features) == features;
	}

	/**
	 * Setzt den Label String
	 * 
	 * @param labelEntity
	 *            der Label Eintrag
	 */
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
	}

	/**
	 * Liefert den EntityTag
	 */
	@Override
	public String getEntityTag()
	{
		return null;
	}

	/**
	 * Setzt den EntityTag einer externen Quelle
	 * 
	 * @param source
	 *            die externe Quelle
	 * @param entityTag
	 *            der EntityTag
	 */
	@Override
	public void setRemoteEntityTag(String source, String entityTag)
	{

	}

	/**
	 * Liefert den EntityTag einer externen Quelle
	 * 
	 * @param source
	 *            die externe Quelle
	 * 
	 * @return der EntityTag
	 */
	@Override
	public String getRemoteEntityTag(String source)
	{
		return null;
	}

	/**
	 * Gibt ungebrauchte Resourcen wieder frei.
	 */
	@Override
	public boolean releaseUnusedResources()
	{
		// True only while no change is waiting for commit.
		return !mModified && !mRemoved;
	}

	/**
	 * Überträgt die Änderungen in die VCard.
	 */
	public abstract boolean commit(VCard vcard) throws Exception;
}
