/*
 * Action listener that, on each event, calls clearSelection(true) on the structureViewer of the
 * handler it holds, ignoring the event itself.
 */
package com.zalvevio.api.structure.viewer.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProjectTreeActionHandler$13
   implements ActionListener
{
   final ProjectTreeActionHandler this$0;

   ProjectTreeActionHandler$13(ProjectTreeActionHandler handler)
   {
      this$0 = handler;
   }

   public void actionPerformed(ActionEvent e)
   {
      this$0.structureViewer.clearSelection(true);
   }
}
