package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.log.Log;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;

/**
 * Haendelt Kontaktfotos im VCard Format
 */
public class VCardPHOTOEntity extends VCardEntity implements SyncPhoto
{
	/**
	 * Das Log Tag
	 */
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardPHOTOEntity";

	/**
	 * Der Name unter dem diese Entity im VCard Dokument geführt wird
	 */
	public final static String VCARD_PROPERTY = "PHOTO";

	/**
	 * Der Quell Eintrag im VCard Format
	 */
	private PhotoEntity mSourceEntry = null;

	/**
	 * Das Bild oder die URL
	 */
	private byte[] mPhoto;
	private String mURL;
	/**
	 * MD5 der Bilddaten oder, ohne Bilddaten, die URL
	 */
	private String mImageHash;
	/**
	 * Only the first four numbers are used and the rest is ignored. For example,
	 * "ABClipRect_1&10&20&300&300&x" becomes "10:20:300:300".
	 */
	private static final Pattern CLIP_RECT_PATTERN = Pattern.compile("ABClipRect_1&(\\d+)&(\\d+)&(\\d+)&(\\d+)&.*");
	private String mClipRect;

	/**
	 * Initialisiert das Foto aus einem vCard Eintrag
	 * 
	 * @param entry
	 *            der vCard Eintrag
	 */
	public VCardPHOTOEntity(MimeDirEntity entry) throws Exception
	{
		super();
		String name = entry.getPropertyName();
		if (!VCARD_PROPERTY.equals((name)))
		{
			throw new IOException("can not load contact photo");
		}
		PhotoEntity photoEntry = (PhotoEntity) entry;

		mPhoto = photoEntry.getData();
		mURL = photoEntry.getUri();
		String clipRect = photoEntry.getParam("X-ABCROP-RECTANGLE");
		mClipRect = null;
		// If the parameter is missing or does not match, mClipRect stays null.
		if (clipRect != null)
		{
			Matcher m = CLIP_RECT_PATTERN.matcher(clipRect);
			if (m.matches())
			{
				mClipRect = m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
				Log.v(TAG, "clipping:" + mClipRect);
			}
		}
		// The hash comes from the image bytes when present, otherwise from the URL. If both are
		// null the hash is null, and the key ends in "null".
		if (mPhoto != null)
		{
			mImageHash = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
		}
		else
		{
			mImageHash = mURL;
			Log.v(TAG, "image source " + mImageHash);
		}
		mSourceEntry = (PhotoEntity) entry;
	}

	/**
	 * Initialisiert das Foto aus einer SyncEntity
	 * 
	 * @param syncEntity
	 *            die Quell Entity
	 */
	public VCardPHOTOEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	/**
	 * Prüft ob die SyncClass einem Quell Eintrag entspricht
	 */
	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPhoto.class.isInstance(syncEntity));
	}

	/**
	 * Überträgt die Änderungen in die VCard
	 */
	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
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
				if (mSourceEntry != null)
				{
					vcard.removeEntity(mSourceEntry);
				}
				// Image bytes take priority over the URL when writing. The clip rectangle is not
				// written back.
				if (mPhoto != null)
				{
					mSourceEntry = (PhotoEntity) VCard.createEntity("", VCARD_PROPERTY, mPhoto);
				}
				else
				{
					mSourceEntry = (PhotoEntity) VCard.createEntity("", VCARD_PROPERTY, mURL);
				}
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
		// The clip rectangle is not copied, so an entity built from a SyncEntity has mClipRect
		// null.
		mPhoto = ((SyncPhoto) sourceEntity).getImageData();
		mURL = ((SyncPhoto) sourceEntity).getURL();
		if (mPhoto != null)
		{
			mImageHash = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
		}
		else
		{
			mImageHash = mURL;
		}
		mModified = true;
	}

	/**
	 * Liefert den Daten String
	 */
	@Override
	public String getSource()
	{
		// The key depends only on the hash, so identical bytes match whatever the URL. A URL is
		// compared only when there are no bytes.
		return ("org.dmfs.sync.entities.contacts.SyncPhoto" + ":" + mImageHash);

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
	 * Prüft ob Foto und Ausschnitt in Ordnung sind
	 */
	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, so photos without cropping still count as in
		// sync.
		return sourceEquals(syncEntity) && TextUtils.equals(mClipRect, ((SyncPhoto) syncEntity).getClipRect());
	}

	/**
	 * Liefert die Bilddaten zurück
	 */
	@Override
	public byte[] getImageData()
	{
		return mPhoto;
	}

	@Override
	public String getURL()
	{
		return mURL;
	}

	/**
	 * Liefert die Clip Daten zurück
	 */
	@Override
	public String getClipRect()
	{
		return mClipRect;
	}

}
