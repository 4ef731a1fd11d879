/*
 * Checked exception with a message and no cause.
 */
package org.dmfs.utils;

/**
 * Thrown when encoded content (quoted printable, base64) can not be decoded.
 */
public class InvalidEncodingException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidEncodingException(String message)
	{
		super(message);
	}
}
