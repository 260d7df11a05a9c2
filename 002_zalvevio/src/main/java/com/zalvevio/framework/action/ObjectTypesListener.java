/*
 * Navigator listener that ignores changes of current objects. When a navigator's current object
 * types change, it makes the manager re-apply the workspace's current container, which recomputes
 * action enablement.
 */
package com.zalvevio.framework.action;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;

/**
* The ObjectTypesListener monitors the currentTabChanges of the navigator(s)
*/

class ObjectTypesListener implements NavigatorListener {

	final DefaultActionManager manager;

	ObjectTypesListener(DefaultActionManager m) {
		manager = m;
	}

	public void currentObjectsChanged(ClcObject[] old, ClcObject[] fresh) {
		return;
	}

	public void currentObjectTypesChanged(Class<?> old[], Class<?> fresh[]) {
		manager.applyCurrentContainer(manager.workbenchManager.getWorkspaceManager().getCurrentObjectsContainer());
	}

}
