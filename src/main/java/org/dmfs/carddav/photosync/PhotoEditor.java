/*
 * Decodes image bytes into a bitmap once, and clip, clipToSquare and fit each replace that bitmap
 * in the order they are called. The result is finally encoded as JPEG. clipToSquare works through
 * clip, so both share its clamping.
 */
package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Crops and scales a contact photo.
 * 
 */
public class PhotoEditor
{
	private Bitmap mBitmap;


	/**
	 * Load a photo from encoded image data.
	 * 
	 * @throws IllegalArgumentException
	 *             if the data can't be decoded.
	 */
	public PhotoEditor(byte[] imageData)
	{
		// A null array fails on its length before decoding; bytes that decode to nothing become
		// the exception below.
		mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (mBitmap == null)
		{
			throw new IllegalArgumentException("can not decode image");
		}
	}


	/**
	 * Cut the given rectangle out of the photo. Parts of the rectangle outside the photo are dropped.
	 */
	public void clip(int left, int top, int width, int height)
	{
		// Clamping keeps the rectangle inside the bitmap and at least 1x1: on a 100x80 photo,
		// clip(90, -5, 50, 200) gives left 90, top 0, width 10 and height 80.
		int l = Math.max(0, Math.min(left, mBitmap.getWidth() - 1));
		int t = Math.max(0, Math.min(top, mBitmap.getHeight() - 1));
		int w = Math.max(1, Math.min(width, mBitmap.getWidth() - l));
		int h = Math.max(1, Math.min(height, mBitmap.getHeight() - t));
		mBitmap = Bitmap.createBitmap(mBitmap, l, t, w, h);
	}


	/**
	 * Cut the largest centered square out of the photo.
	 */
	public void clipToSquare()
	{
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int size = Math.min(w, h);
		// A 300x200 photo gives size 200 and clips (50, 0, 200, 200); an odd difference rounds the
		// offset down.
		clip((w - size) / 2, (h - size) / 2, size, size);
	}


	/**
	 * Scale the photo down to fit into the given size, keeping its aspect ratio. Smaller photos are left as they are.
	 */
	public void fit(int maxWidth, int maxHeight)
	{
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		// A 1000x500 photo fit into 200x200 gets scale min(0.2, 0.4) = 0.2 and becomes 200x100; a
		// scale of 1 or more leaves the photo unchanged.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		if (scale < 1)
		{
			// The floor of 1 keeps a very thin photo from scaling to zero pixels; true asks for
			// filtered scaling.
			mBitmap = Bitmap.createScaledBitmap(mBitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
		}
	}


	/**
	 * Returns the edited photo as JPEG.
	 */
	public byte[] getCroppedPhotoData(int jpegQuality)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
		return out.toByteArray();
	}
}
