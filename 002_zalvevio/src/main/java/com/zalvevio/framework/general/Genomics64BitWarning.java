/*
 * Shows a warning about running the 32-bit Genomics product on a 64-bit system. The message text
 * comes from the manager's formatter, given the product name and a download page.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

final class Genomics64BitWarning implements Runnable
{
  final AtomicReference splash;
  Genomics64BitWarning(AtomicReference splash)
  {
    this.splash = splash;
  }

  @Override
  public void run()
  {
    // The dialog owner is read from the shared reference when run executes; it must hold a
    // Component or null.
    ClcMessages.showWarning( (Component)splash.get(), WorkbenchManagerImpl.format32BitWarning( "CLC Genomics Workbench", "http://www.workbench-vendor.example/download_genomics" ), "Warning: 32-bit CLC Genomics Workbench on 64-bit system" );
  }
}
