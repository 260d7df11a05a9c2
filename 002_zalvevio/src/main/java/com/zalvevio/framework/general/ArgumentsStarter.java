/*
 * Runnable that passes the splash frame held in a shared AtomicReference, together with the
 * command-line arguments, to the manager's startWorkbench.
 */
package com.zalvevio.framework.general;

import com.zalvevio.framework.components.SplashFrameBase;

import java.util.concurrent.atomic.AtomicReference;

final class ArgumentsStarter implements Runnable
{
  final WorkbenchManagerImpl manager;
  final AtomicReference splash;
  final String[] arguments;
  ArgumentsStarter(WorkbenchManagerImpl manager, AtomicReference splash, String[] arguments)
  {
    this.manager = manager;
    this.splash = splash;
    this.arguments = arguments;
  }

  @Override
  public void run()
  {
    // The reference is read when run executes, so it must already hold a SplashFrameBase or null
    // by then; any other type fails the cast.
    manager.startWorkbench((SplashFrameBase) splash.get(), arguments);
  }
}
