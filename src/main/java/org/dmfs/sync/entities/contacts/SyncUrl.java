/*
 * Sync entity for a web site address, with its type code and, for custom types, a label.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A web site of a contact.
 */
public interface SyncUrl extends SyncEntity
{
	/**
	 * @return a Website TYPE_* value.
	 */
	public int getType();


	public String getUrl();


	/**
	 * @return the label of a custom type or <code>null</code>.
	 */
	public String getLabel();
}
