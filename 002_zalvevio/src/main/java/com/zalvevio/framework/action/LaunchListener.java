/*
 * Once the workbench reports that launching is done, adds a "Workbench launched" entry to the
 * manager's action log.
 */
package com.zalvevio.framework.action;

import com.zalvevio.api.base.session.LaunchObserver;

class LaunchListener implements LaunchObserver {

	final DefaultActionManager manager;

	LaunchListener(DefaultActionManager manager) {
		this.manager = manager;
	}

	@Override
	public void launchingIsDone() {
		manager.logAction("Workbench launched");
	}

}
