package org.dmfs.dav.resources;

/**
 * Interface for resources that have associated privileges.
 */
public interface IPrivilegedResource
{
	/**
	 * Constant names follow the WebDAV ACL privilege names with hyphens turned into underscores,
	 * for example write_content.
	 */
	public enum Privilege
	{
		write,
		write_content,
		write_properties,
		write_acl,
		read,
		read_current_user_privilege_set,
		read_acl,
		unlock,
		bind,
		unbind,
		all
	}


	/**
	 * Check if the resource can be accessed with the given privilege.
	 * 
	 * @param privilege
	 *            The privilege to check for.
	 * @return <code>true</code> if the current user has that privilege, <code>false</code> otherwise.
	 */
	public boolean hasPrivilege(Privilege privilege);
}
