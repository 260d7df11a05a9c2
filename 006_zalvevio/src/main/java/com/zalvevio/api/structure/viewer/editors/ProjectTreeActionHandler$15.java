/*
 * Action listener that, on each event, passes a list fixed at construction to removeFromSelection
 * on its handler's structureViewer.
 */
package com.zalvevio.api.structure.viewer.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

class ProjectTreeActionHandler$15
   implements ActionListener
{
   final ProjectTreeActionHandler this$0;
   /**
    * Stored by reference, so changes made to the list after construction are seen.
    */
   final List val$list;

   ProjectTreeActionHandler$15(ProjectTreeActionHandler handler, List list)
   {
      this$0 = handler;
      val$list = list;
   }

   public void actionPerformed(ActionEvent e)
   {
      this$0.structureViewer.removeFromSelection(val$list);
   }
}
