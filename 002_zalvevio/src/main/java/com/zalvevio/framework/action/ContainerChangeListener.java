/*
 * Reacts to a change of the workspace's current container. It first makes the manager re-evaluate
 * actions for the new container. It then moves the manager's shared navigator listener from the
 * old container to the new one, for whichever of them is a Navigator.
 */
package com.zalvevio.framework.action;

import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.Navigator;

class ContainerChangeListener implements CurrentContainerListener {
	final DefaultActionManager manager;

	ContainerChangeListener(DefaultActionManager m) {
		manager = m;
	}

	@Override
	public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
		manager.applyCurrentContainer(newContainer);
		if (oldContainer != null && oldContainer instanceof Navigator) {
			((Navigator) oldContainer).removeNavigatorListener(manager.navigatorListener);
		}
		if (newContainer != null && newContainer instanceof Navigator) {
			((Navigator) newContainer).addNavigatorListener(manager.navigatorListener);
		}

	}
}
