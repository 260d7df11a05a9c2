/*
 * Wraps one PersistenceStructure from the clipboard, with a flag telling whether it was cut.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

public interface PersistenceModelNavigatorImportableNode {

	public boolean isCut();
	public PersistenceStructure get();
}
