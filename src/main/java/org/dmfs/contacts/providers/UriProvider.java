/*
 * Builds one content URI per registered path under a fixed authority and returns it again by path.
 */
package org.dmfs.contacts.providers;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the paths of a content provider to their content {@link Uri}s.
 * 
 */
public class UriProvider
{
	/**
	 * The authority of the provider.
	 */
	public final String authority;

	private final Map<String, Uri> mUris = new HashMap<String, Uri>();


	public UriProvider(String authority)
	{
		this.authority = authority;
	}


	/**
	 * Register a path of the provider.
	 */
	public void addUri(String path)
	{
		// Registering a path a second time replaces its earlier Uri, because the map is keyed by
		// the path string exactly as given.
		mUris.put(path, new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(path).build());
	}


	/**
	 * Returns the content {@link Uri} of a registered path or <code>null</code> if the path is unknown.
	 */
	public Uri getUri(String path)
	{
		return mUris.get(path);
	}
}
