/*
 * Declares the direct server commands for managing plugins: listing registered and downloadable
 * plugins, reading transient default setting keys, downloading and installing, checking for
 * updates, uninstalling and requesting a license install. Every operation that contacts other
 * nodes or changes installed plugins takes a DirectControllable along with its request.
 */
package com.zalvevio.api.clc.commands.direct.model.plugin;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.direct.pluginmanager.CheckForPluginUpdateResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.DownloadInstallPluginRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.DownloadInstallPluginResults;
import com.zalvevio.client.thin.model.direct.pluginmanager.DownloadablePluginsResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetPluginSettingsTransientDefaultKeysResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.LicenseRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.LicenseRequestResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.UnInstallPluginRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.UnInstallPluginResults;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface PluginManagerApiDirect extends DirectServerCommand {
    
    /**
     * This method and the next declare no checked exceptions, unlike the rest of the interface.
     */
    public GetRegisteredPluginsResult getRegisteredPlugins(GetRegisteredPluginsRequest request);
    /**
     * Takes no arguments and returns the transient default keys of plugin settings in a result
     * wrapper.
     */
    public GetPluginSettingsTransientDefaultKeysResult getPluginSettingsTransientDefaultKeys();

    /**
     * The DirectControllable is passed through with the call, so this listing takes the same
     * argument as the install, update-check and uninstall operations.
     */
    public DownloadablePluginsResult getDownloadablePlugins(DirectControllable directControllable) throws ServiceException;
    
    // None of these 3 should have the controllable removed!
    public DownloadInstallPluginResults downloadInstallPlugins(DownloadInstallPluginRequest request, DirectControllable controllable) throws ServiceException;
    /**
     * Takes only the DirectControllable, so the update check covers no caller-chosen subset of
     * plugins.
     */
    public CheckForPluginUpdateResult checkForPluginUpdates(DirectControllable controllable) throws ServiceException;
    public UnInstallPluginResults unInstallPlugins(UnInstallPluginRequest request, DirectControllable controllable) throws ServiceException;
    
    /**
     * The license request is made without a DirectControllable and may fail with ServiceException.
     */
    public LicenseRequestResult requestInstallLicense(LicenseRequest request) throws ServiceException;

}
