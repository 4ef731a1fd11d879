package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The membership of a contact in a group, named by the group (vCard CATEGORIES).
 */
public interface SyncGroup extends SyncEntity
{
	/**
	 * @return the name of the group.
	 */
	public String getGroupName();
}
