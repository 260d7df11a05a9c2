/*
 * Opens each startup file path, in array order, through the OS open-file handler, and logs every
 * attempt.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.framework.oshandlers.OpenFileHandler;

class StartupFileOpener implements Runnable
{
  final String[] files;
  final WorkbenchManagerImpl manager;
  StartupFileOpener(WorkbenchManagerImpl manager, String[] files)
  {
    this.manager = manager;
    this.files = files;
  }

  public void run()
  {
    for (String file : files)
    {
      ClcLogger.LifeCycle.info("Startup handler opening: " + file);
      // Failures are caught per file, so one bad path is logged as a warning and the remaining
      // files are still opened.
      try
      {
        OpenFileHandler.open(file);
      }
      catch (Exception ex)
      {
        ClcLogger.LifeCycle.warn("", ex);
      }
    }
  }

}
