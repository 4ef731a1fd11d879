/*
 * Checked exception with only a message; ContentLine raises it for invalid parameter names or
 * values.
 */
package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a parameter can not be set or read.
 */
public class InvalidParameterException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidParameterException(String message)
	{
		super(message);
	}
}
