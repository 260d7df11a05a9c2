/*
 * Checks for plugin updates silently, logs the outcome, then queues at most one dialog on the
 * Swing event thread. A notification dialog is shown when updates exist. Otherwise a plugin error
 * dialog is shown when problems occurred on a license that is not limited.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.plugins.SilentTaskMonitor;

import javax.swing.SwingUtilities;

class PluginUpdateChecker implements Runnable
{
  final WorkbenchManagerImpl manager;
  PluginUpdateChecker(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public void run()
  {
    try
    {
      manager.getPluginManager().checkForUpdates( new SilentTaskMonitor() );
      ClcLogger.LifeCycle.info("Check for plugin updates done");
      if (manager.getPluginManager().problemsObserved())
      {
        ClcLogger.LifeCycle.warn("Error were observed during plugin registration");
      }
      // Available updates take precedence. For example, with two updates and problems observed,
      // only the notification dialog is queued, because the return skips the error branch.
      if(manager.getPluginManager().getAvailableUpdates(false).size()>0)
      {
        SwingUtilities.invokeLater(new PluginProblemsDialogRunner(this));
        return;
      }
      // problemsObserved is queried again here rather than reusing the earlier result.
      if( manager.getPluginManager().problemsObserved() && !manager.getLicenseManager().isLimited())
      {
        SwingUtilities.invokeLater(new PluginUpdateDialogRunner(this));
      }
    }
    catch( Exception ex )
    {
      // Any exception from the check or the queries is logged, and no dialog is shown.
      ClcLogger.LifeCycle.error( "Error while checking for plugin updates", ex );
    }
  }
}
