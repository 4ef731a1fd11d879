/*
 * Sync entity carrying a contact's display name as one string.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The display name of a contact (vCard FN).
 */
public interface SyncDisplayName extends SyncEntity
{
	public String getDisplayName();
}
