package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A contact or a group with its attributes.
 */
public interface SyncContact extends SyncEntity
{
	/**
	 * @return the attributes of this contact.
	 */
	public SyncEntity[] getContactEntities() throws Exception;


	/**
	 * @return whether this contact is a group.
	 */
	public boolean isGroup() throws Exception;


	/**
	 * @return the UID of this contact.
	 */
	public String getUID();


	/**
	 * @return the kind of group this is (e.g. "apple"), or <code>null</code>.
	 */
	public String getGroupType();
}
