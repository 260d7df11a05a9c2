/*
 * Runs subclass work on one background thread and folds requests that arrive during a run into a
 * single follow-up run. queueOrExecute submits at once while no run is flagged as performing,
 * otherwise it leaves a marker in queue; each run clears the flag after its work, then takes and
 * clears the marker, and resubmits if one was found.
 */
package com.zalvevio.api.clc.workflow.validation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for handling a single execution with a queue.
 */
public abstract class QueuedSingleExecution {

	private final AtomicReference<Boolean> performing = new AtomicReference<>(false);

	private final AtomicReference<Object> queue = new AtomicReference<>(null);

	private final ExecutorService service = Executors.newSingleThreadExecutor();

	public final void queueOrExecute() {
		if (!performing.get()) {
			execute();
		} else {
			// Any non-null value marks a pending run, and repeated calls only overwrite it, so
			// five requests during one run still cause just one extra run.
			queue.set("");
		}
	}

	public final void execute() {
		service.execute(getExecutor());
	}

	protected abstract SingleExecutor getExecutor();

	//
	// Classes
	//

	protected abstract class SingleExecutor implements Runnable {

		@Override
		public final void run() {
			performing.set(true);

			doExecute();

			performing.set(false);

			final Object andSet = queue.getAndSet(null);
			if (andSet != null) {
				execute();
			}
		}

		protected abstract void doExecute();
	}

}
