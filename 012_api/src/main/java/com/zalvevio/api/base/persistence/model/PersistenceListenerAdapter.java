package com.zalvevio.api.base.persistence.model;

/**
 * A class to easily implement changes to models without overriding all methods.
 */
public abstract class PersistenceListenerAdapter implements PersistenceListener {

	/**
	 * Every callback is empty, so events a subclass does not override are ignored. A method added
	 * to PersistenceListener needs a stub here for existing subclasses to keep compiling.
	 */
	@Override
    public void metaDataChanged() {
    }

	@Override
    public void dirtyChanged(boolean newDirtyValue) {
    }

	@Override
    public void structuresInserted(PersistenceStructure[] insertedStructures, PersistenceStructure beforeStructure) {
    }

	@Override
    public void structuresRemoved(PersistenceStructure[] removedStructures) {
    }

	@Override
    public void contentChanged() {
    }
}
