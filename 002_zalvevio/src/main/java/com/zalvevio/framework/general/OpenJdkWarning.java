/*
 * Shows a warning dialog saying the program is running on OpenJDK, owned by the splash frame.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

final class OpenJdkWarning implements Runnable
{
  final AtomicReference splash;
  OpenJdkWarning(AtomicReference splash)
  {
    this.splash = splash;
  }

  @Override
  public void run()
  {
    // The owner comes from the shared splash reference, so the dialog sits over the splash screen.
    // The reference must hold a Component or null when this runs.
    ClcMessages.showWarning(
    (Component)splash.get(),
    "We have detected that you are running OpenJDK rather than the official Oracle Java distribution.\n"
    + "The CLC Workbench is not meant to run under OpenJDK.\n"
    + "If you experience any problems please try the latest Java Runtime from http://java.com before contacting support.",
    "Warning: OpenJDK detected");
  }

}
