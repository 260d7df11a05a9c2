/*
 * Shows the plugin error dialog over the current main frame. The plugin manager dialog opens for
 * the same manager only when showDialog returns true.
 */
package com.zalvevio.framework.general;

import com.zalvevio.plugins.PluginErrorDialog;
import com.zalvevio.plugins.PluginManagerDialog;

class PluginUpdateDialogRunner implements Runnable
{
  final PluginUpdateChecker checker;
  PluginUpdateDialogRunner(PluginUpdateChecker checker)
  {
    this.checker = checker;
  }

  public void run()
  {
    if( new PluginErrorDialog( checker.manager.getCurrentMainFrame() ).showDialog() )
    {
      new PluginManagerDialog( checker.manager.getCurrentMainFrame(), checker.manager ).setVisible(true);
    }

  }
}
