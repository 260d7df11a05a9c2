package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * A listener for a {@link PersistenceModelNavigator} that may change the enabled 
 * state of the toggle recycle bins menu item.
 * <p>
 * The item is enabled only when a single persistence model is selected 
 * and the current user may administer it.
 */
final class RecycleBinNavigatorListener implements NavigatorListener {

	final PersistenceModelNavigator navigator;
	final WorkbenchManager manager;

	RecycleBinNavigatorListener(PersistenceModelNavigator navigator, WorkbenchManager manager) {
		this.navigator = navigator;
		this.manager = manager;
	}

	/**
	 * Object changes are ignored. Only type changes re-evaluate the item.
	 */
	@Override
	public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects) {}

	@Override
	public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
		PersistenceStructure[] currentItem = navigator.getCurrentStructures();
		// Safe from null only because this listener is registered after showAllItem is created.
		// Each call may ask the authenticator unless the result is already cached.
		RecycleBinMenu.showAllItem.setEnabled(RecycleBinMenu.canToggleRecycleBins(currentItem, manager));
	}

}
