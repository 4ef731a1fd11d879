/*
 * Abstract base for parcelable resources that each expose a Uri and a display name.
 */
package org.dmfs.dav.resources;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Parcelable;

/**
 * A WebDAV resource.
 * 
 */
@SuppressLint("ParcelCreator")
public abstract class AbstractResource implements Parcelable
{

	public abstract Uri getUri();


	public abstract String getDisplayName();


}
