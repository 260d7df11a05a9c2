/*
 * Replaces a finished process with its terminated counterpart on the executor thread. Removal and
 * insertion share one lock, so readers never see both processes or neither; listeners are notified
 * after the lock is released.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.process.ClcProcess;

class ProcessSubstitutionTask implements Runnable {
	final ClcProcess oldProcess;
	final ClcProcess newProcess;
	final BaseProcessManager manager;

	ProcessSubstitutionTask(BaseProcessManager manager, ClcProcess oldProcess, ClcProcess newProcess) {
		this.manager = manager;
		this.oldProcess = oldProcess;
		this.newProcess = newProcess;
	}

	@Override
	public void run() {
		synchronized (manager.processes) {
			manager.processes.remove(oldProcess);
			manager.processes.add(newProcess);
		}
		manager.fireProcessSubstituted(oldProcess, newProcess);
	}
}
