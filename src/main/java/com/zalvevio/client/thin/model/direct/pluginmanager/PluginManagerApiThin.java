package com.zalvevio.client.thin.model.direct.pluginmanager;

/**
 * The plugin manager calls shared by the thin client and the direct server command
 * (PluginManagerApiDirect, which adds the lookup of registered plugins).
 */
public interface PluginManagerApiThin {
}
