/*
 * Sync entity carrying the phonetic spelling of a contact's middle name.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The phonetic middle name of a contact.
 */
public interface SyncPhoneticMiddleName extends SyncEntity
{
	public String getPhoneticMiddleName();
}
