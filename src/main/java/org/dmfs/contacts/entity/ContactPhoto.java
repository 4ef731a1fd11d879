/*
 * Maps a contact photo row to the SyncPhoto interface and back, identifying each photo by a single
 * hash string so that local and remote photos can be paired. Reading a row prefers a stored URL;
 * otherwise it loads the full-size image through DisplayPhotoLoader, falls back to the PHOTO blob,
 * and takes the identity from SYNC1 or computes an MD5 digest. copyFrom derives the identity the
 * same way from the incoming data, and commit stores it in SYNC1, so a row written by commit and
 * read back reports the same source. The clip string travels unchanged through SYNC4 and is turned
 * into a PhotoEditor call by applyClippingString.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoEditor;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;

/**
 * Photo of a contact. A photo given by URL is downloaded later by the PhotoSyncService: its row keeps the URL in SYNC2, the clipping in SYNC4 and SYNC3=1
 * until the image is stored. A photo given as image data keeps the MD5 of that data in SYNC1.
 * 
 */
public class ContactPhoto extends ContactEntity implements SyncPhoto
{
	/**
	 * Written into every inserted or updated row, and checked by the cursor constructor.
	 */
	public final static String MIMETYPE = Photo.CONTENT_ITEM_TYPE;
	/**
	 * Clipping strings look like "left:top:width:height".
	 */
	private final static Pattern CLIP_PATTERN = Pattern.compile("(\\d+):(\\d+):(\\d+):(\\d+)");
	/**
	 * No initializers: copyFrom fills these during the super constructor.
	 */
	private byte[] mPhoto;
	private String mURL;
	private String mClipRect;
	/**
	 * The photo's identity: the URL, or the MD5 of the image data.
	 */
	private String mImageHash;


	public ContactPhoto(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	/**
	 * Load the photo from a data row. A photo without URL and without stored digest was set on the phone; its identity is the digest of its image.
	 */
	public ContactPhoto(Cursor cursor) throws Exception
	{
		// Only the MIME type column is looked up with getColumnIndexOrThrow, so a cursor without
		// it fails here first.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact photo");
		}
		// The row id lets commit update or delete this row later.
		mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
		mURL = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC2));
		mClipRect = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC4));
		// A row that has a URL uses the URL itself as its identity and loads no image data.
		if (!TextUtils.isEmpty(mURL))
		{
			mImageHash = mURL;
			return;
		}
		// An empty URL becomes null, so getURL never returns an empty string for rows loaded past
		// this point.
		mURL = null;
		int fileIdColumn = cursor.getColumnIndex(Photo.PHOTO_FILE_ID);
		// getColumnIndex returns -1 when the cursor lacks the column, so the index is checked
		// before the value is read.
		if (fileIdColumn >= 0 && !cursor.isNull(fileIdColumn))
		{
			mPhoto = DisplayPhotoLoader.getInstance().loadPhoto(cursor.getLong(fileIdColumn));
		}
		// When no full-size image was loaded, the PHOTO blob in the row is used instead.
		if (mPhoto == null)
		{
			mPhoto = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
		}
		// A row with neither a URL nor image data is refused.
		if (mPhoto == null)
		{
			throw new IOException("no photo");
		}
		// A digest already stored in SYNC1 is reused, so the image is not hashed again.
		mImageHash = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SYNC1));
		if (TextUtils.isEmpty(mImageHash))
		{
			// Without a stored digest, the digest of the photo file is tried first; if it is null
			// or there is no file id, the bytes in mPhoto are hashed.
			mImageHash = fileIdColumn >= 0 && !cursor.isNull(fileIdColumn) ? DisplayPhotoLoader.getInstance().digestPhoto("MD5", cursor.getLong(fileIdColumn))
				: null;
			if (mImageHash == null)
			{
				mImageHash = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
			}
		}
	}


	/**
	 * Apply a clipping string as stored in SYNC4 to the photo. Empty or malformed strings are ignored.
	 */
	public static void applyClippingString(PhotoEditor photoEditor, String clipping)
	{
		// A null clipping leaves the photo unchanged, just like a string that does not match.
		if (clipping != null)
		{
			Matcher m = CLIP_PATTERN.matcher(clipping);
			if (m.matches())
			{
				// For "10:20:100:80" this calls clip(10, 20, 100, 80), with the groups passed in
				// the order they appear.
				photoEditor.clip(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
			}
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncPhoto;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// Returns true only when an operation was queued on the editor.
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// A photo row holds nothing but this entity, so removal deletes the whole row.
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			// UNASSIGNED_ID queues a new row, UNKNOWN_ID is refused, and any other id updates that
			// row.
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == UNKNOWN_ID)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}

			entityBuilder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
			// The clip string is written in both branches below, so it is stored whether the image
			// is present now or downloaded later.
			entityBuilder.withValue(ContactsContract.Data.SYNC4, mClipRect);
			if (mPhoto != null)
			{
				entityBuilder.withValue(Photo.PHOTO, mPhoto);
				// The digest goes into SYNC1 and SYNC2 is cleared, so a later read of this row
				// takes the image-data path with the same identity.
				entityBuilder.withValue(ContactsContract.Data.SYNC1, mImageHash);
				entityBuilder.withValue(ContactsContract.Data.SYNC2, null);
				entityBuilder.withValue(ContactsContract.Data.SYNC3, 0);
			}
			else
			{
				// the PhotoSyncService downloads the image
				entityBuilder.withValue(ContactsContract.Data.SYNC2, mURL);
				// Without image data only the URL is stored, and SYNC3 set to 1 marks the row for
				// download.
				entityBuilder.withValue(ContactsContract.Data.SYNC3, 1);
			}
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		SyncPhoto photo = (SyncPhoto) entity;
		mPhoto = photo.getImageData();
		mURL = photo.getURL();
		mClipRect = photo.getClipRect();
		// With image data the identity is the MD5 hex of the bytes, even when a URL is present;
		// otherwise it is the URL, which may be null.
		mImageHash = mPhoto != null ? StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto)) : mURL;
		mModified = true;
	}


	/**
	 * Same key as the vCard photo: the MD5 of the image data or, without data, the URL.
	 */
	@Override
	public String getSource()
	{
		// Two photos with the same image bytes or the same URL therefore get equal sources and
		// pair up.
		return SyncPhoto.class.getName() + ":" + mImageHash;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Once the identity matches, only the clip string is compared, with TextUtils.equals
		// treating two nulls as equal.
		return sourceEquals(entity) && TextUtils.equals(mClipRect, ((SyncPhoto) entity).getClipRect());
	}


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


	@Override
	public String getClipRect()
	{
		return mClipRect;
	}
}
