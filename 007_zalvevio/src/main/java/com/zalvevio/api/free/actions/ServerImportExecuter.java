/*
 * Contract for server-side imports. It lets callers check plugin availability, execution ability
 * and login state, list grid presets and server import plugins, and submit the settings collected
 * in an ImporterData.
 */
package com.zalvevio.api.free.actions;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

public interface ServerImportExecuter {

    public boolean isServerPluginAvailable();

    public boolean isServerAbleToExecute();

    public boolean isLoggedIn();

    public List<String> getGridPresets();

    /**
     * The files, plugin and destination come entirely from the ImporterData; failures surface as
     * ServiceException.
     */
    public void importFiles(ImporterData importerData) throws ServiceException;

    public List<ImportPlugin> getImportPlugins(WorkbenchManager workbenchManager);
}
