/*
 * TaskMonitor that discards every progress report: the subtask, step and completion calls do
 * nothing, confirm answers true without asking, isCancelled always returns false and isSuccessful
 * always returns false.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.misc.TaskMonitor;

public class SilentTaskMonitor implements TaskMonitor {

	public boolean confirm(String title, String message) {
		return true;
	}

	@Override
	public void endSubTaskWithError(String name, String message) {
	}

	@Override
	public void endSubTaskWithSuccess(String name, String message) {
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void startSubTask(String name, int steps) {

	}

	@Override
	public void step(String message) {
	}

	@Override
	public void step(String message, int count) {
	}

	@Override
	public void completeTask() {
	}

	public boolean isSuccessful() {
		return false;
	}
}
