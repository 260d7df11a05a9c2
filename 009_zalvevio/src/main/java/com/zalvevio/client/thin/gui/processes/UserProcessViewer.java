package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

/**
 * This viewer will show all processes belonging to the current user
 */
public class UserProcessViewer extends ProcessPanel {

	@Override
	protected void addJobs(ClcProcessReflection[] jobs) {
		for (int i = 0; i < jobs.length; i++) {
			add(jobs[i]);
		}
	}

	@Override
	protected void getServerJobs() {
		if (!serverRequestInProgress) { // polls even when no job is watched
			serverRequestInProgress = true;
			ServiceLocator.getProcessService().getSessionProcesses(LoginManager.getManager().getSessionID(), callBack);
		}
	}

}
