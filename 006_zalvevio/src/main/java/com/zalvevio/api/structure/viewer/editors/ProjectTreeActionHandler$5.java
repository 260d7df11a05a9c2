/*
 * Action listener that calls forceStyleOnSelected with QuickStyle.BACKBONE on its handler's panel
 * every time it fires, whatever the event holds.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProjectTreeActionHandler$5
   implements ActionListener
{
   final ProjectTreeActionHandler this$0;

   ProjectTreeActionHandler$5(ProjectTreeActionHandler handler)
   {
      this$0 = handler;
   }

   public void actionPerformed(ActionEvent e)
   {
      this$0.panel.forceStyleOnSelected(Object3D.QuickStyle.BACKBONE);
   }
}
