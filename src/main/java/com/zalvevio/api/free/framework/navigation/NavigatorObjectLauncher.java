package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Opens the objects a user launches (for instance by a double click) in a {@link Navigator}. What
 * opening means depends on where the navigator is shown: in the workspace the objects are opened
 * in editors, in a selection dialog they are selected.
 */
public interface NavigatorObjectLauncher {

	public void launchObjects(ClcObject[] objects);

	/**
	 * @return true if folders may be launched too
	 */
	public boolean canLaunchContainers();
}
