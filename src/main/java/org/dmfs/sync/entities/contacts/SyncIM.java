/*
 * Sync entity for an instant messaging address, holding the address kind, the address itself and
 * the protocol code, where a custom protocol is named by getCustom.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An instant messaging address.
 */
public interface SyncIM extends SyncEntity
{
	/**
	 * @return the kind of address (home, work, other...), an Im TYPE_* value.
	 */
	public int getType();


	public String getAddr();


	/**
	 * @return the protocol, an Im PROTOCOL_* value, -1 for a custom protocol (see {@link #getCustom()}) or -2 for SIP.
	 */
	public int getIMType();


	/**
	 * @return the name of a custom protocol.
	 */
	public String getCustom();
}
