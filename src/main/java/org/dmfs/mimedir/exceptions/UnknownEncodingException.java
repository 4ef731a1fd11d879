/*
 * Checked exception with only a message; ContentLine raises it for unsupported encodings or
 * charsets.
 */
package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a value has an encoding that is not supported.
 */
public class UnknownEncodingException extends Exception
{
	private static final long serialVersionUID = 1L;


	public UnknownEncodingException(String message)
	{
		super(message);
	}
}
