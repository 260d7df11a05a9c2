/*
 * Runs a task on one dedicated background thread and collapses requests that arrive during a run
 * into a single follow-up run.
 */
package com.zalvevio.api.clc.workflow.validation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public abstract class QueuedSingleExecution {
	private final AtomicReference<Boolean> performing = new AtomicReference<Boolean>(false);
	private final AtomicReference<Object> queue = new AtomicReference<Object>(null);
	private final ExecutorService service = Executors.newSingleThreadExecutor();
	
	abstract protected SingleExecutor getExecutor();
	
	protected abstract class SingleExecutor implements Runnable {

		protected abstract void doExecute();

		@Override
		public final void run() {
			performing.set(true);
			doExecute();
			performing.set(false);
			// Several requests during one run leave a single marker, so together they trigger one
			// more run.
			if (queue.getAndSet(null) != null) {
				execute();
			}
		}
	}

	public final void queueOrExecute() {
		if (!performing.get()) {
			execute();
		} else {
			queue.set("");
		}
	}

	public final void execute() {
		service.execute(getExecutor());
	}
}
