/*
 * Creates the sidebar splash screen and publishes it in the shared reference for later startup
 * runnables. It then gives the splash the program icon and a title made of the product name and
 * short version, and shows it.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.SideBarSplashScreen;
import com.zalvevio.framework.components.SplashFrameBase;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

final class SplashInitializer implements Runnable
{
  final AtomicReference splash;
  SplashInitializer(AtomicReference splash)
  {
    this.splash = splash;
  }

  @Override
  public void run()
  {
    // The frame is stored first; each later step reads it back through the reference.
    splash.set(new SideBarSplashScreen(null, 0x10));
    ((SplashFrameBase)splash.get()).setIconImage(WorkbenchManagerImpl.programIcon);
    ((SplashFrameBase)splash.get()).setTitle(ProgramInfo.getProductName()+" "+ProgramInfo.getShortVersionString());
    ((SplashFrameBase)splash.get()).showSplash();
    // The static dummy frame also gets the program icon.
    WorkbenchManager.dummyFrame = new JFrame();
    WorkbenchManager.dummyFrame.setIconImage(WorkbenchManagerImpl.programIcon);
  }
}
