/*
 * Supplies the HTTP digest authentication scheme with the UTF-8 charset fixed at construction.
 */
package org.dmfs.dav;

import org.apache.http.Consts;
import org.apache.http.impl.auth.DigestScheme;

/**
 * A {@link DigestScheme} that encodes the credentials in UTF-8 instead of ASCII, so user names and passwords with non-ASCII characters work.
 */
public class FixedDigestScheme extends DigestScheme
{
	public FixedDigestScheme()
	{
		super(Consts.UTF_8);
	}
}
