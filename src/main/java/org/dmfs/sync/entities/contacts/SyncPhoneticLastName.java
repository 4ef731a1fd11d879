/*
 * Sync entity carrying the phonetic spelling of a contact's family name.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The phonetic family name of a contact.
 */
public interface SyncPhoneticLastName extends SyncEntity
{
	public String getPhoneticLastName();
}
