/*
 * Imposes no restriction: every object, selection, structure and container is accepted, the
 * description is empty, and a filter icon is given.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class DefaultMultiSelectRestrictor implements MultiSelectRestrictor {

	@Override
	public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
		return true;
	}

	@Override
	public boolean verifySelection(ClcObject[] selectedObjects) {
		return true;
	}

	@Override
	public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
		return true;
	}

	@Override
	public String getRestrictionDescription() {
		// An empty description, since nothing is restricted.
		return "";
	}

    @Override
    public ClcIcon getIcon() {
        // A new icon object is built on each call.
        return new DefaultClcIcon("restrictors/filter");
    }
    
    @Override
    public boolean showContainer(PersistenceContainer container) {
        return true;
    }
    
}
