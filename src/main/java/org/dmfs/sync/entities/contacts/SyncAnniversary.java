/*
 * Sync entity exposing a contact's anniversary as a Date.
 */
package org.dmfs.sync.entities.contacts;

import java.util.Date;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The anniversary of a contact.
 */
public interface SyncAnniversary extends SyncEntity
{
	public Date getAnniversary();
}
