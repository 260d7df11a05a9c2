package com.zalvevio.api.extapp;

import com.zalvevio.api.clientserver.transformation.ExternalApplicationContextProvider;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

import java.util.List;

/**
 * Obtained through ExternalApplicationsActionManagerFactory, which loads the implementation by
 * reflection.
 */
public interface ExternalApplicationsActionManager {

    /**
     * Installs actions for the given external applications.
	 * 
	 * @param installedTemplateCommands
	 *            A List of {@link InstalledTemplateCommand} objects to install.
	 */
	public List<InstalledTemplateCommand> installExternalApplicationActions(
			List<InstalledTemplateCommand> installedTemplateCommands, String defaultVendor,
			ExternalApplicationContextProvider.ExtAppExecutionContext executionContext);

	/**
	 * Uninstall external application actions loaded with
	 * {@link #installExternalApplicationActions(List, String, ExternalApplicationContextProvider.ExtAppExecutionContext)}.
	 */
	public void unInstallExternalAppActions(String defaultVendor);
    
}
