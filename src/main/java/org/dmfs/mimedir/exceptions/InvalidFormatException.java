/*
 * Checked exception with only a message; ContentLine's parser and ProfileFactory raise it for
 * malformed lines.
 */
package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a content line does not have the MIME-DIR format.
 */
public class InvalidFormatException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidFormatException(String message)
	{
		super(message);
	}
}
