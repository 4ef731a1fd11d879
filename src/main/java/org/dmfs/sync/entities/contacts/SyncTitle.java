/*
 * Sync entity carrying a contact's job title as one string.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The job title of a contact.
 */
public interface SyncTitle extends SyncEntity
{
	public String getTitle();
}
