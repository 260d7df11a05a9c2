package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;

import javax.swing.Icon;

/**
 * Something that can be placed in a {@link PersistenceContainer}: an element or a container.
 */
public interface PersistenceStructure extends Identified, Named {

	/**
	 * @return the object of this structure. For a container this is an object that stands for
	 *         the folder.
	 */
	ClcObject getObject();

	/**
	 * @return the container holding this structure, or null.
	 */
	PersistenceContainer getParent();

	void setParent(PersistenceContainer parent);

	/**
	 * @return the persistence model this structure is in, or null.
	 */
	PersistenceModel getPersistenceModel();

	/**
	 * @return the type ({@link Class}) of this structure.
	 */
	Class<?> getType();

	/**
	 * @return the number of current uses of this structure.
	 */
	int getUsage();

	Icon getIcon();

	void addListener(PersistenceListener listener);

	void removeListener(PersistenceListener listener);

}
