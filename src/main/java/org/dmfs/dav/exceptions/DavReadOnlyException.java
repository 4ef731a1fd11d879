/*
 * A checked exception carrying only a message, with no cause or status attached.
 */
package org.dmfs.dav.exceptions;

/**
 * Thrown when a modifying request is to be sent by a DAV client that is read only.
 */
public class DavReadOnlyException extends Exception
{
	private static final long serialVersionUID = 1L;


	public DavReadOnlyException(String message)
	{
		super(message);
	}
}
