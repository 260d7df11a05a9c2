package com.zalvevio.api.base.persistence.model;

/**
 * Listens for changes to a persistence structure and its contents.
 *
 * @see PersistenceListenerAdapter
 */
public interface PersistenceListener {

	/**
	 * The name, description or other meta data has changed.
	 */
	void metaDataChanged();

	/**
	 * The dirty state has changed.
	 */
	void dirtyChanged(boolean newDirtyValue);

	/**
	 * Structures have been inserted before beforeStructure (null: at the end).
	 */
	void structuresInserted(PersistenceStructure[] insertedStructures, PersistenceStructure beforeStructure);

	/**
	 * Structures have been removed.
	 */
	void structuresRemoved(PersistenceStructure[] removedStructures);

	/**
	 * The content has changed.
	 */
	void contentChanged();

}
