package com.zalvevio.api.base.persistence.accesscontrol;

/**
 * Whether the members of a group may read and write the contents of a container.
 */
public class PersistencePermissions {

	private final String groupId;
	private final boolean canRead;
	private final boolean canWrite;

	public PersistencePermissions(String groupId, boolean canRead, boolean canWrite) {
		this.groupId = groupId;
		this.canRead = canRead;
		this.canWrite = canWrite;
	}

	public String getGroupId() {
		return groupId;
	}

	public boolean canRead() {
		return canRead;
	}

	public boolean canWrite() {
		return canWrite;
	}

}
