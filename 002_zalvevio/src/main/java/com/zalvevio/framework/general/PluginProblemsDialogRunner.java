/*
 * Shows the update notification dialog over the current main frame. It reaches the manager through
 * the checker that created it, and passes whether plugin problems were observed.
 */
package com.zalvevio.framework.general;

import com.zalvevio.plugins.UpdateNotificationDialog;

class PluginProblemsDialogRunner implements Runnable
{
  final PluginUpdateChecker checker;
  PluginProblemsDialogRunner(PluginUpdateChecker checker)
  {
    this.checker = checker;
  }

  public void run()
  {
    new UpdateNotificationDialog( checker.manager.getCurrentMainFrame(), false, checker.manager.getPluginManager().problemsObserved() ).showDialog();
  }

}
