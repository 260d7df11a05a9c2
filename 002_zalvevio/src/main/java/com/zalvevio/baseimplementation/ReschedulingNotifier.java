/*
 * Gates notification passes: compareAndSet submits the notifier only when the flag is true and
 * clears it at the same time, so at most one pass waits in the executor until it starts running.
 */
package com.zalvevio.baseimplementation;

import java.util.concurrent.atomic.AtomicBoolean;

class ReschedulingNotifier implements Runnable {
	final BaseProcessManager manager;
	final AtomicBoolean pleaseReschedule;
	final Runnable notifier;

	ReschedulingNotifier(BaseProcessManager manager, AtomicBoolean pleaseReschedule,
			Runnable notifier) {
		this.manager = manager;
		this.pleaseReschedule = pleaseReschedule;
		this.notifier = notifier;
	}
	@Override
	public void run() {
		if (pleaseReschedule.compareAndSet(true, false)) {
			manager.executor.execute(notifier);
		}
	}
}
