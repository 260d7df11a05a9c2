package com.zalvevio.api.base.process;

/**
 * Listens for processes being added to and removed from the process manager, and for changes to
 * their state.
 *
 * @see ProcessListenerAdapter
 */
public interface ProcessListener {

	void processAdded(ClcProcess process);

	void processRemoved(ClcProcess process);

	/**
	 * A process has been replaced by another.
	 */
	void processSubstituted(ClcProcess oldProcess, ClcProcess newProcess);

	/**
	 * The state of the current process has changed.
	 */
	void currentProcessStateChanged(ClcProcess process);

	/**
	 * Called at regular intervals while processes run.
	 */
	void tick();

}
