/*
 * Action listener that, on each event, calls forceStyleOffSelected on its handler's panel four
 * times in turn, for BALL_AND_STICK, WIREFRAME, STICK and then SPACE_FILLING.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProjectTreeActionHandler$4
   implements ActionListener
{
   final ProjectTreeActionHandler this$0;

   ProjectTreeActionHandler$4(ProjectTreeActionHandler handler)
   {
      this$0 = handler;
   }

   public void actionPerformed(ActionEvent e)
   {
      // Each QuickStyle gets its own call, and no single call here covers all four.
      this$0.panel.forceStyleOffSelected(Object3D.QuickStyle.BALL_AND_STICK);
      this$0.panel.forceStyleOffSelected(Object3D.QuickStyle.WIREFRAME);
      this$0.panel.forceStyleOffSelected(Object3D.QuickStyle.STICK);
      this$0.panel.forceStyleOffSelected(Object3D.QuickStyle.SPACE_FILLING);
   }
}
