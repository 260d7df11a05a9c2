/*
 * Window listener in which closing runs the registered exit action rather than closing the window
 * directly.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.framework.workspace.Workspace;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowEventHandler extends WindowAdapter
{
  final WorkbenchManagerImpl manager;
  WindowEventHandler(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  @Override
  public void windowClosing(WindowEvent evt)
  {
    manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(manager.mainFrame, 0, ""));
  }

  @Override
  public void windowActivated( WindowEvent evt )
  {
    Workspace space = manager.getWorkspaceManager().getCurrentWorkspace();

    // Reference comparison: when the current editor area belongs to a different frame, the
    // workspace view's own editor area becomes current again.
    if (space.getCurrentEditorArea().getFrame() != manager.mainFrame)
    {
      space.setCurrentEditorArea(space.getWorkspaceView().getEditorArea());
    }

  }
}
