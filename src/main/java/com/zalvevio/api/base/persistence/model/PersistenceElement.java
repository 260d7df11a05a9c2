package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A persistence structure that holds an object (and is no container).
 */
public interface PersistenceElement extends PersistenceStructure, Described {

	/**
	 * @return the object this element is contained in, or null if it stands on its own.
	 */
	ClcObject getContainerObject();

	/**
	 * @return true if the element has unsaved changes.
	 */
	boolean isDirty();

}
