/*
 * Runnable that starts the manager's session with the splash frame from the shared reference. The
 * frame is read when run executes and must be a SplashFrameBase or null.
 */
package com.zalvevio.framework.general;

import com.zalvevio.framework.components.SplashFrameBase;

import java.util.concurrent.atomic.AtomicReference;

final class PostSplashStarter implements Runnable
{
  final WorkbenchManagerImpl manager;
  final AtomicReference splash;
  PostSplashStarter(WorkbenchManagerImpl manager, AtomicReference splash)
  {
    this.manager = manager;
    this.splash = splash;
  }

  public void run()
  {
    manager.initSession((SplashFrameBase) splash.get());
  }

}
