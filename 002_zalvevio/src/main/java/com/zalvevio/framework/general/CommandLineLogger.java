/*
 * Logs the manager's static restart command at debug level: a header line, then one call per
 * token. Nothing is logged while that command is null.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;

final class CommandLineLogger implements Runnable
{
  CommandLineLogger()
  {
  }

  public void run()
  {
    if (WorkbenchManagerImpl.restartCommand != null)
    {
      ClcLogger.LifeCycle.debug( "Command is: " );
      for (String s : WorkbenchManagerImpl.restartCommand)
      {
        ClcLogger.LifeCycle.debug( s + " " );
      }
    }
  }

}
