/*
 * Sync entity splitting a contact's name into family, given and middle names, prefix and suffix.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The structured name of a contact (vCard N).
 */
public interface SyncStructuredName extends SyncEntity
{
	public String getFamilyName();


	public String getGivenName();


	public String getMiddleName();


	public String getPrefix();


	public String getSuffix();
}
