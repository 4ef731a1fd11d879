/*
 * Sync entity for a phone number, with its type code and, for custom types, a label.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A phone number.
 */
public interface SyncPhone extends SyncEntity
{
	/**
	 * @return a Phone TYPE_* value.
	 */
	public int getType();


	public String getNumber();


	/**
	 * @return the label of a custom type or <code>null</code>.
	 */
	public String getLabel();
}
