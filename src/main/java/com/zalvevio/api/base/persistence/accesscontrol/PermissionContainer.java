package com.zalvevio.api.base.persistence.accesscontrol;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.List;

/**
 * A container whose contents groups of users may be allowed to read and write.
 */
public interface PermissionContainer {

	/**
	 * @return true if the model of this container supports permissions.
	 */
	boolean permissionsSupport();

	/**
	 * @return the authenticator of the model of this container, or null.
	 */
	Authenticator getAuthenticator();

	/**
	 * @throws PersistenceException if the current user may not read the container.
	 */
	void checkReadPermission() throws PersistenceException;

	/**
	 * @throws PersistenceException if the current user may not write the container.
	 */
	void checkWritePermission() throws PersistenceException;

	/**
	 * @return the permissions of each group that has any.
	 */
	List<PersistencePermissions> getPermissions() throws PersistenceException;

	/**
	 * Sets the permissions of a group, optionally also on all containers below.
	 */
	void setPermission(String groupId, boolean canRead, boolean canWrite, boolean recurse) throws PersistenceException;

}
