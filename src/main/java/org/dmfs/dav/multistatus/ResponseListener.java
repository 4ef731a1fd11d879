package org.dmfs.dav.multistatus;

/**
 * Receives each {@link DavResponse} of a multistatus answer as soon as it is parsed.
 */
public interface ResponseListener
{
	/**
	 * @param response
	 *            The parsed response.
	 * @return <code>true</code> if the response was handled and need not be kept, <code>false</code> to keep it for
	 *         {@link DavMultistatus#getResponseIterator()}.
	 */
	public boolean gotResponse(DavResponse response);
}
