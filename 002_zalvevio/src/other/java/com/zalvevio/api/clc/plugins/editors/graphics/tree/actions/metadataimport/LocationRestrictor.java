/*
 * Limits a multi-select chooser to containers that belong to one persistence model. It supplies no
 * description or icon and accepts every object and every selection.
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

	public boolean persistenceStructureSelected(ClcObject[] objects,
			PersistenceStructure container) {
		return false;
	}

	public String getRestrictionDescription() {
		return null;
	}

	public ClcIcon getIcon() {
		return null;
	}

	/**
	 * Shows a container only when its persistence model equals the one given at construction, as
	 * decided by PersistenceModel.equals.
	 */
	public boolean showContainer(PersistenceContainer init) {
		return location.equals(init.getPersistenceModel());
	}

	public boolean canAddObject(ClcObject[] all, ClcObject one) {
		return true;
	}

	public boolean verifySelection(ClcObject[] all) {
		return true;
	}
}
