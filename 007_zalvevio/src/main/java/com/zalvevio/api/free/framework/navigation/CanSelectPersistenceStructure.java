/*
 * Declares one callback that hands the implementer the PersistenceStructure to treat as selected.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

public interface CanSelectPersistenceStructure {
	public void setSelectedStructure(PersistenceStructure structure);
}
