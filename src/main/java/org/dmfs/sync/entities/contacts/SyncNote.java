/*
 * Sync entity carrying the text of a note on a contact.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A note on a contact.
 */
public interface SyncNote extends SyncEntity
{
	public String getNote();
}
