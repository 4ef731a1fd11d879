/*
 * Sync entity for an e-mail address, with its type code and, for custom types, a label.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An e-mail address.
 */
public interface SyncEmail extends SyncEntity
{
	/**
	 * @return an Email TYPE_* value.
	 */
	public int getType();


	public String getAddress();


	/**
	 * @return the label of a custom type or <code>null</code>.
	 */
	public String getLabel();
}
