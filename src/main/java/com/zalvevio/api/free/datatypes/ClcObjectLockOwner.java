package com.zalvevio.api.free.datatypes;

/**
 * Something that can hold the lock of a ClcObject (see ClcObject.requestLock), e.g. a process
 * working on the object.
 */
public interface ClcObjectLockOwner {

	/**
	 * The name of the owner, as shown to the user.
	 */
	public String getName();

	/**
	 * What the owner is doing, as shown to the user.
	 */
	public String getDescription();

	/**
	 * Asks the owner to give up its lock on the object. Returns true if it does.
	 */
	public boolean releaseLock(ClcObject object);
}
