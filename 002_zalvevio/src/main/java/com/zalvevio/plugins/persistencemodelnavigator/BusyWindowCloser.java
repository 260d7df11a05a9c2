/*
 * Wraps a busy window in a Runnable so that closing it can be handed on as a task; running it only
 * disposes the window.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.gui.dialog.BusyWindow;

class BusyWindowCloser implements Runnable
{
   final BusyWindow busyWindow;
   final NavigatorActions actions;
   
   BusyWindowCloser( NavigatorActions actions, BusyWindow busyWindow )
   {
       this.actions = actions;
      this.busyWindow = busyWindow;
   }
   
   @Override
   public void run()
   {
      busyWindow.dispose();
   }
}
