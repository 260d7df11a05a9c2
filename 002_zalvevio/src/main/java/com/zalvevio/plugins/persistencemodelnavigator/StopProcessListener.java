/*
 * Action listener that asks the given activity to stop its process when triggered; the progress
 * panel is only stored.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.process.Activity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopProcessListener implements ActionListener
{
   final Activity activity;
   final ProgressPanel panel;
   
   StopProcessListener( ProgressPanel panel, Activity activity )
   {
      this.panel = panel;
      this.activity = activity;
   }
   
   @Override
   public void actionPerformed( ActionEvent e )
   {
      activity.stopProcess();
   }
}
