/*
 * Restricts a multi-select browser so that only containers whose persistence model equals the
 * given location are shown. Every candidate object can be added and every selection passes
 * verification. Choosing a persistence structure returns false, and there is no icon or
 * restriction description.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;

class LocationRestrictor implements MultiSelectRestrictor {

	private final PersistenceModel location;

	public LocationRestrictor(PersistenceModel location) {
		this.location = location;
	}

	public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
		return false;
	}

	public String getRestrictionDescription() {
		return null;
	}

	public ClcIcon getIcon() {
		return null;
	}

	public boolean showContainer(PersistenceContainer container) {
		return location.equals(container.getPersistenceModel());
	}

	public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
		return true;
	}

	public boolean verifySelection(ClcObject[] selectedObjects) {
		return true;
	}

}
