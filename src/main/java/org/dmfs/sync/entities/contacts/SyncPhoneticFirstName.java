/*
 * Sync entity carrying the phonetic spelling of a contact's given name.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The phonetic given name of a contact.
 */
public interface SyncPhoneticFirstName extends SyncEntity
{
	public String getPhoneticFirstName();
}
