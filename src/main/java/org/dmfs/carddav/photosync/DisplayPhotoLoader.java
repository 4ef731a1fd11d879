package org.dmfs.carddav.photosync;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.utils.StringUtils;

/**
 * A helper class to access the contacts DisplayPhotos introduced in ICS.
 */
public final class DisplayPhotoLoader
{
	/**
	 * The default (maximum) dimension of a contact photo.
	 */
	private final static int DEFAULT_MAX_DIMENSIONS = 128;

	/**
	 * Process-wide single instance. Later initInstance calls keep the first context and size.
	 */
	private static DisplayPhotoLoader sInstance;

	private Context mContext;

	private int mMaxPhotoSize;


	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized void initInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new DisplayPhotoLoader(context);
		}
	}


	/**
	 * Throws until initInstance has run. PhotoSyncService calls initInstance in onStartCommand
	 * before any thread uses this.
	 */
	public static DisplayPhotoLoader getInstance()
	{
		if (sInstance == null)
		{
			throw new IllegalStateException("DisplayPhotoLoader not initialized!");
		}
		return sInstance;
	}


	/**
	 * Create a new {@link DisplayPhotoLoader}.
	 * 
	 * If given a context that cannot be used to query for display photos it uses defaults, otherwise the default values are overwritten by the values returned
	 * by the provider.
	 * 
	 * @param context
	 *            a context
	 */
	private DisplayPhotoLoader(Context context)
	{
		// Below API 14 mContext stays null. loadPhoto and digestPhoto repeat this version check,
		// so they never touch it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mMaxPhotoSize = DEFAULT_MAX_DIMENSIONS;
		}
		else
		{
			mContext = context;
			// Fallback of 256 is kept when the provider query fails, returns null or returns no
			// rows.
			mMaxPhotoSize = 2 * DEFAULT_MAX_DIMENSIONS;
			// try to determine the max photo size using the DisplayPhoto content URI. It may fail on some devices.
			Cursor c = null;
			try
			{
				c = mContext.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
					new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);

				if (c != null)
				{
					// On an empty cursor getInt throws; the exception is caught below and 256 is
					// kept.
					c.moveToFirst();
					mMaxPhotoSize = c.getInt(0);
				}
			}
			catch (Exception e)
			{
				// ignore and keep the default
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
		}
	}


	/**
	 * Return the maximum dimension of a contact photo. The returned value is the maximum reported by the provider or a default.
	 * 
	 * @return the maximum dimensions
	 */
	public int getMaxPhotoSize()
	{
		// Pre-14 always yields 128, whatever was stored.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? DEFAULT_MAX_DIMENSIONS : mMaxPhotoSize;
	}


	/**
	 * Load a contact photo as byte array.
	 * 
	 * @param photoFileId
	 *            the id of the display photo file
	 * 
	 * @return a byte array representing the contact photo or <code>null</code> if the photo could not be loaded
	 */
	public byte[] loadPhoto(long photoFileId)
	{
		// Stays null before API 14 or when reading fails with an IOException.
		byte[] result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Uri displayPhotoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoFileId);
			try
			{
				AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
				InputStream in = fd.createInputStream();
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
					byte[] buffer = new byte[65536];

					int len;
					// read returns -1 only at end of stream, so the loop copies the whole file.
					while ((len = in.read(buffer, 0, buffer.length)) >= 0)
					{
						out.write(buffer, 0, len);
					}

					out.flush();
					out.close();

					result = out.toByteArray();
				}
				finally
				{
					// closes the stream and its file descriptor when reading fails too
					in.close();
				}
			}
			catch (IOException e)
			{
				// well, there was an issue accessing the image
			}
		}
		return result;
	}


	/**
	 * Digest a contact's image.
	 * 
	 * @param algorithm
	 *            The name of the digest algorithm
	 * @param photoFileId
	 *            the id of the display photo file
	 * @return the image's digest or <code>null</code> if the image could not be retrieved
	 */
	public String digestPhoto(String algorithm, long photoFileId)
	{
		String result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			byte[] currentImage = loadPhoto(photoFileId);
			if (currentImage != null)
			{
				// The digest is returned as hex text, e.g. 32 characters for MD5.
				result = StringUtils.byteArrayToHex("", StringUtils.digestByteArray(algorithm, currentImage));
			}
		}
		return result;
	}
}
