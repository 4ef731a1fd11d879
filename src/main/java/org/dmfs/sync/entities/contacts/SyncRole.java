/*
 * Sync entity carrying a contact's role as one string.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The role of a contact.
 */
public interface SyncRole extends SyncEntity
{
	public String getRole();
}
