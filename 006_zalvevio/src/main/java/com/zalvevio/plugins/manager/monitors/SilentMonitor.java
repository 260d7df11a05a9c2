/*
 * TaskMonitor with no user interface: it ignores every progress and outcome call, confirm always
 * answers yes, and isCancelled always returns false.
 */
package com.zalvevio.plugins.manager.monitors;

import com.zalvevio.api.base.misc.TaskMonitor;

public class SilentMonitor implements TaskMonitor {
	
	public boolean confirm(String question, String description) {
		return true;
	}

	public void endSubTaskWithError(String headline, String errorDescription) {
	}

	public void endSubTaskWithSuccess(String headline, String successDescription) {
	}

	public boolean isCancelled() {
		return false;
	}

	public void startSubTask(String taskTitle, int nrOfSteps) {
	}

	public void step(String description) {
	}

	public void step(String descripton, int jumpToStepNr) {
	}

	public void completeTask() {
	}

	/**
	 * False even after a clean run, since no outcome is tracked.
	 */
	public boolean isSuccessful() {
		return false;
	}
}
