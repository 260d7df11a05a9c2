/*
 * Callbacks for export plugins being added or removed.
 */
package com.zalvevio.api.base.io;

public interface ExportPluginManagerListener {

  /**
   * Removal passes only the plugin's name, not the plugin object.
   */
  public void pluginRemoved(String pluginName);
  
  public void pluginAdded(ExportPlugin plugin);
  
}
