/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * A secret in a form that can be stored (e.g. as account password). {@link #toString()} returns the stored form. The stored form is not hidden in this
 * stand-in, so {@link #unprotect(Context)} has nothing to do.
 */
public abstract class StoredSecret
{
	/**
	 * Make the secret usable after it was read in its stored form.
	 */
	public void unprotect(Context context)
	{
		// the stored form is plain
	}


	/**
	 * @return the stored form of the secret.
	 */
	@Override
	public abstract String toString();
}
