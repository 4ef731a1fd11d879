package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * Overrides the standard DigestScheme factory to use the {@link FixedDigestScheme} instead.
 */
public class FixedDigestSchemeFactory implements AuthSchemeFactory
{

	/**
	 * Returns a new scheme on each call, so no digest state is shared between authentications.
	 */
	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new FixedDigestScheme();
	}

}
