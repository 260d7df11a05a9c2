/*
 * Forwards frontmost-process progress and status resets to the manager's main frame. The frame is
 * looked up on every call, so whichever frame is current receives the update.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.process.FrontMostProcessObserver;

class FrontmostProgressObserver implements FrontMostProcessObserver
{
  final WorkbenchManagerImpl manager;
  FrontmostProgressObserver(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public void setFrontmostProgress(int percent, String text)
  {
    manager.getMainFrame().setProgress(percent, text);
  }

  public void resetFrontMostStatus()
  {
    manager.getMainFrame().resetStatusPanel();
  }
}
