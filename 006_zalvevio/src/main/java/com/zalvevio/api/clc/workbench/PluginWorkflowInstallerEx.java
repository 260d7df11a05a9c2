package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.workbench.WorkflowInstallation;

import java.io.File;

/**
 * Implementation will install the plugin workflows and in addition add them
 * to the Workbench.
 */
public interface PluginWorkflowInstallerEx {
	/**
	 * Installs the workflows from the plugin file into the given directory and also registers
	 * their actions with the Workbench.
	 */
	public abstract WorkflowInstallation installPluginWorkflowAndAddActions( File pluginFile, Activity activity, PersistenceContainer model, File destinationContainingDirectory);
}
