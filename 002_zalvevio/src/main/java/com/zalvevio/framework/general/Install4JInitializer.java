/*
 * Loads a run-context initializer by class name through reflection and calls its init. Any
 * exception is logged at info level and startup goes on; this covers an absent class, a failed
 * instantiation or a class of the wrong type.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.framework.oshandlers.RunContextInitializer;

class Install4JInitializer implements Runnable
{
  final WorkbenchManagerImpl manager;
  Install4JInitializer(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public void run()
  {
    try
    {
      // newInstance needs an accessible no-argument constructor. A class that is not a
      // RunContextInitializer fails the cast and is caught like a missing one.
      RunContextInitializer i = (RunContextInitializer)Class.forName("com.zalvevio.installer.Install4JContextInitializer").newInstance();
      i.init();
    }
    catch (Exception ex)
    {
      ClcLogger.LifeCycle.info("Install4J Context Initializer not found.");
    }
  }

}
