package com.zalvevio.api.free.datatypes;

/**
 * A ClcObjectListener that ignores every change; subclasses override the changes they want.
 */
public abstract class ClcObjectListenerAdapter implements ClcObjectListener {

	@Override
	public void objectChanged(ClcObject object) {
	}

	@Override
	public void dirtyChanged(ClcObject object, boolean newDirtyValue) {
	}

	@Override
	public void ownerChanged(ClcObject object, ClcObjectLockOwner newOwner) {
	}

	@Override
	public void fieldsChanged(ClcObject object, boolean objectDiscarded) {
	}
}
