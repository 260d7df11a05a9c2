/*
 * Background job that installs a plugin file through the plugin manager and reports progress to a
 * ProgressTaskMonitor. After the install it completes the monitor. If the install succeeded, it
 * marks the dialog as changed so that closing offers a restart, and it then switches back to the
 * Manage Plugins tab. A refused license or an incompatible plugin is logged at info level; any
 * other exception is logged as an error and the tab is not switched.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;

import java.io.File;

class PluginInstallTask implements Runnable {
	final File file;
	final ProgressTaskMonitor monitor;
	final PluginManagerDialog dialog;

	PluginInstallTask(PluginManagerDialog dialog, File file, ProgressTaskMonitor monitor) {
		this.dialog = dialog;
		this.file = file;
		this.monitor = monitor;
	}

	public void run() {
		try {
			dialog.workbenchManager.getPluginManager().installPluginFromFile(file, monitor);
			monitor.completeTask();
			if(monitor.isSuccessful()) {
				dialog.announceChange();						
			}
			dialog.selectPanel("Manage Plugins");
		}
		catch (BasePluginManager.LicenseNotAcceptedException e){
			PluginManagerDialog.logger.info("License agreement was not accepted for " + file.getName());
		}
		catch (BasePluginManager.NotCompatibleException e){
			PluginManagerDialog.logger.info("Plugin " + file.getName() + " is not compatible with this workbench: " + e.getMessage());
		}
		catch (Exception e){
			ClcLogger.PluginManager.error("Unable to install plugin", e);
		}
	}
}
