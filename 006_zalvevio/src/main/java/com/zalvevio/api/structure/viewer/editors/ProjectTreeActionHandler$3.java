/*
 * Action listener that calls fitSelectedToScreen on its handler's panel each time it fires,
 * ignoring the event's details.
 */
package com.zalvevio.api.structure.viewer.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProjectTreeActionHandler$3
   implements ActionListener
{
   final ProjectTreeActionHandler this$0;

   ProjectTreeActionHandler$3(ProjectTreeActionHandler handler)
   {
      this$0 = handler;
   }

   public void actionPerformed(ActionEvent e)
   {
      this$0.panel.fitSelectedToScreen();
   }
}
