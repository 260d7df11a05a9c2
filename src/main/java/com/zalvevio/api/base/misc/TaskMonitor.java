package com.zalvevio.api.base.misc;

/**
 * Follows a task made of sub tasks, each of some steps, and tells the user how it goes.
 */
public interface TaskMonitor {

	/**
	 * Asks the user to confirm something.
	 *
	 * @return true if the user agrees.
	 */
	boolean confirm(String question, String description);

	void startSubTask(String taskTitle, int nrOfSteps);

	void step(String description);

	/**
	 * Moves on to the given step of the current sub task.
	 */
	void step(String description, int jumpToStepNr);

	void endSubTaskWithSuccess(String headline, String successDescription);

	void endSubTaskWithError(String headline, String errorDescription);

	/**
	 * Called when the whole task is done.
	 */
	void completeTask();

	/**
	 * @return true if the user has cancelled the task.
	 */
	boolean isCancelled();

	/**
	 * @return true if the task has completed without errors.
	 */
	boolean isSuccessful();

}
