/*
 * Runs on the manager's timer thread at each tick and delegates to the manager's notifyTask.
 */
package com.zalvevio.baseimplementation;

import java.util.TimerTask;

class NotifyTimerTask extends TimerTask {
	final BaseProcessManager manager;

	NotifyTimerTask(BaseProcessManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.notifyTask.run();
	}
}
