package com.zalvevio.api.free.datatypes;

import java.util.EventListener;

/**
 * Listens to changes of a ClcObject as a whole: its contents, its dirty state, its lock owner and
 * its fields.
 */
public interface ClcObjectListener extends EventListener {

	/**
	 * The object has changed.
	 */
	public void objectChanged(ClcObject object);

	/**
	 * The dirty state of the object has changed to the given value.
	 */
	public void dirtyChanged(ClcObject object, boolean newDirtyValue);

	/**
	 * The lock owner of the object has changed; the new owner is null when the object was unlocked.
	 */
	public void ownerChanged(ClcObject object, ClcObjectLockOwner newOwner);

	/**
	 * The fields (name, description and the like) of the object have changed.
	 */
	public void fieldsChanged(ClcObject object, boolean objectDiscarded);
}
