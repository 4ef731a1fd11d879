/*
 * Checked exception that carries only a message, for failures limited to one entity.
 */
package org.dmfs.sync;

/**
 * Thrown when a single entity can not be handled. The sync skips that entity and goes on.
 */
public class EntityException extends Exception
{
	private static final long serialVersionUID = 1L;


	public EntityException(String message)
	{
		super(message);
	}
}
