/*
 * Runnable that makes a ProgressTaskMonitor visible; installFromFile posts it with invokeLater.
 */
package com.zalvevio.plugins;

class ShowMonitorTask implements Runnable {
	final ProgressTaskMonitor monitor;
	final PluginManagerDialog dialog;

	ShowMonitorTask(PluginManagerDialog dialog, ProgressTaskMonitor monitor) {
		this.dialog = dialog;
		this.monitor = monitor;
	}

	public void run() {
		monitor.setVisible(true);
	}
}
