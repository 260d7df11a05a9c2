/*
 * Task monitor that only shows each started sub-task's description as the splash message. The task
 * size is not used, and all other monitor calls keep the silent behavior.
 */
package com.zalvevio.framework.general;

import com.zalvevio.framework.components.SplashFrameBase;
import com.zalvevio.plugins.SilentTaskMonitor;

class SplashProgressListener extends SilentTaskMonitor
{
  final SplashFrameBase splash;
  final WorkbenchManagerImpl manager;
  SplashProgressListener(WorkbenchManagerImpl manager, SplashFrameBase splash)
  {
    this.manager = manager;
    this.splash = splash;
  }

  @Override
  public void startSubTask(String description, int totalSizeOfTask)
  {
    splash.setMessage( description );
  }

}
