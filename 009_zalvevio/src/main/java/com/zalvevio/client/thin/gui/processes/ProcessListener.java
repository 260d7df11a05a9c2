package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

/**
 * Interface for classes that want to get notified when a process is terminated.
 */
public interface ProcessListener {
	
	/**
	 * Called when a process has terminated.
	 */
	public void processTerminated(ClcProcessReflection processReflection);

}
