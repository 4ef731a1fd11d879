/*
 * Checked exception that holds only a message, with no cause and no extra fields.
 */
package org.dmfs.mimedir.exceptions;

/**
 * Thrown when an entity (property) is not valid for a profile.
 */
public class InvalidEntityException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidEntityException(String message)
	{
		super(message);
	}
}
