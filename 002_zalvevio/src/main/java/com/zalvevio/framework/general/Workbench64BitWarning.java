/*
 * Shows the warning about running the 32-bit base product on a 64-bit system, owned by the splash
 * frame from the shared reference. The text comes from the manager's formatter, given the product
 * name and vendor site.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

final class Workbench64BitWarning implements Runnable
{
  final AtomicReference splash;
  Workbench64BitWarning(AtomicReference splash)
  {
    this.splash = splash;
  }

  @Override
  public void run()
  {
    ClcMessages.showWarning((Component)splash.get(), WorkbenchManagerImpl.format32BitWarning( "CLC Workbench", "http://www.workbench-vendor.example" ), "Warning: 32-bit CLC Workbench on 64-bit system");
  }
}
