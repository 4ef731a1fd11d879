/*
 * Checked exception with only a message; ProfileFactory raises it for an unregistered component
 * after skipping it.
 */
package org.dmfs.mimedir.exceptions;

/**
 * Thrown when a component (BEGIN ... END) can not be handled.
 */
public class InvalidComponentException extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidComponentException(String message)
	{
		super(message);
	}
}
