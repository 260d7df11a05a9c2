/*
 * Applies the chosen updates one at a time on a worker thread. It reports progress through the
 * shared monitor and records in the dialog whether any plugin was touched.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.Downloadable;

import java.util.Iterator;
import java.util.List;

class UpdateInstallTask implements Runnable {
	final List updates;
	final ProgressTaskMonitor monitor;
	final UpdateNotificationDialog dialog;

	UpdateInstallTask(UpdateNotificationDialog dialog, List updates, ProgressTaskMonitor monitor) {
		this.dialog = dialog;
		this.updates = updates;
		this.monitor = monitor;
	}

	public void run() {
		Iterator updateIterator = updates.iterator();
		while (updateIterator.hasNext()) {
			try {
				// A cancelled monitor ends the run at once, with no completion message.
				if (monitor.isCancelled()) {
					return;
				}
				// Once the monitor has recorded an error, the remaining items are skipped, and
				// completeTask lets the user close the dialog.
				if (monitor.isSuccessful()) {
					Downloadable downloadable = (Downloadable) updateIterator.next();
					if (downloadable.isUninstall()) {
						UpdateNotificationDialog.logger.info("Uninstalling: " + downloadable.getId());
						if (downloadable.isPlugin()) {
							dialog.workbenchManager.getPluginManager().uninstallPlugin(downloadable.getId(), monitor);
						}
					} else {
						dialog.workbenchManager.getPluginManager().installFromUrl(downloadable, monitor);
					}
					if (downloadable.isPlugin()) {
						// Also set for uninstalls; UpdateFinishedTask offers a restart whenever
						// this flag is true.
						dialog.pluginInstalled = true;
					}
				} else {
					monitor.completeTask();
					return;
				}
			} catch (Exception e) {
				// The exception is only logged. The item has already been taken from the iterator,
				// so the loop goes on with the next one.
				UpdateNotificationDialog.logger.error("", e);
			}
		}
		monitor.endSubTaskWithSuccess("Update completed", "The selected plugins have been updated");
		monitor.completeTask();
	}
}
