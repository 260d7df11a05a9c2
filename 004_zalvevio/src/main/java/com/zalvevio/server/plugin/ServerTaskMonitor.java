/*
 * Non-interactive task monitor for unattended plug-in installs. confirm always answers true, it
 * never reports cancellation and always reports success. Only the two end-of-subtask calls produce
 * output, printed to standard output; the progress calls do nothing.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.misc.TaskMonitor;

public class ServerTaskMonitor implements TaskMonitor {

	public boolean confirm(String title, String text) {
		return true;
	}

	public void startSubTask(String taskName, int nOfSteps) {
		
	}

	public void step(String message) {
		
	}

	public void step(String message, int nOfSteps) {
		
	}

	public void endSubTaskWithSuccess(String taskName, String path) {
		System.out.println("Task successfully ended. "+taskName+","+path);
		
	}

	public void endSubTaskWithError(String taskName, String errorMessage) {
		System.out.println("Task ended with error. "+taskName+", ERROR:"+errorMessage);		
	}

	public void completeTask() {
		
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isSuccessful() {
		return true;
	}
	
}
