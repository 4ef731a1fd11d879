package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A member of a group, named by the UID of the member contact (vCard MEMBER).
 */
public interface SyncMember extends SyncEntity
{
	/**
	 * @return the UID of the member contact.
	 */
	public String getMemberUID();
}
