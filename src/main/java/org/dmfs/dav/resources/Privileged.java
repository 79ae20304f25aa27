package org.dmfs.dav.resources;

/**
 * Something supporting DAV privileges.
 */
public interface Privileged
{

	/**
	 * Possible access rights.
	 */
	enum Privilege
	{
		/**
		 * Names become DAV privilege names by swapping underscores for hyphens, so renaming a
		 * constant changes what it matches.
		 */
		write, write_content, write_properties, write_acl, //
		read, read_current_user_privilege_set, read_free_busy, read_acl, //
		unlock, bind, unbind, all //
	}


	/**
	 * Checks if this resource has a certain DAV privilege.
	 * 
	 * @param privilege
	 *            The privilege to check.
	 * 
	 * @return {@code true} if this resource has the given privilege, {@code false} otherwise.
	 */
	boolean hasPrivilege(Privilege privilege);

}
