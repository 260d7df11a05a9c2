/*
 * Runnable that sets up Mac OS support for the WorkbenchManager shared instance, looked up when
 * run executes.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.framework.oshandlers.MacOSSupport;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class MacOsInitializer implements Runnable
{
  final WorkbenchManagerImpl manager;
  MacOsInitializer(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  @Override
  public void run()
  {
    MacOSSupport.initMacOSSupport(WorkbenchManager.getSharedInstance());
  }

}
