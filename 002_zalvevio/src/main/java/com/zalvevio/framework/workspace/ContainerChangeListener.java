/*
 * Adapts the current-container listener interface to the WorkspaceController, passing each new
 * container on so the controller can react to it.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;

/*
 * 
 * The ContainerChangeListener only forwards container changes to the WorkspaceController.
 * 
 */
class ContainerChangeListener implements CurrentContainerListener {
	final WorkspaceController controller;
	ContainerChangeListener(final WorkspaceController controller) {
		this.controller = controller;
	}
	

	/**
	 * The previous container is dropped; only the new one reaches containerChanged.
	 */
	public void currentContainerChanged(CurrentObjectsContainer newContainer, CurrentObjectsContainer previousContainer) {
		
		controller.containerChanged(newContainer);
	}
	
}
