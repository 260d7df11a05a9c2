/*
 * Combines the thin plugin manager API with DirectServerCommand; its single method takes a
 * GetRegisteredPluginsRequest and returns a GetRegisteredPluginsResult without declaring a checked
 * exception.
 */
package com.zalvevio.api.clc.commands.direct.model.plugin;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.PluginManagerApiThin;

public interface PluginManagerApiDirect extends PluginManagerApiThin, DirectServerCommand {

    GetRegisteredPluginsResult getRegisteredPlugins(GetRegisteredPluginsRequest request);

}
