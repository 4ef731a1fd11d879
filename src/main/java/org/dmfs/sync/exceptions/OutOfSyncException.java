/*
 * Checked exception that carries only a message string.
 */
package org.dmfs.sync.exceptions;

/**
 * Thrown when the states reported by two sync sources don't fit together.
 */
public class OutOfSyncException extends Exception
{
	private static final long serialVersionUID = 1L;


	public OutOfSyncException(String message)
	{
		super(message);
	}
}
