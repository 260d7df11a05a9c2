package com.zalvevio.api.base.persistence.accesscontrol;

/**
 * Listens for changes to the groups, and to which users are in which groups.
 */
public interface UsersGroupsChangedListener {

	/**
	 * Groups have been added or removed.
	 */
	void groupsChanged();

	/**
	 * Users have been added to or removed from groups.
	 */
	void relationsChanged();

}
