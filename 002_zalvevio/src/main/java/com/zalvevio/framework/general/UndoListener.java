/*
 * Adds every undoable edit it is notified of to the manager's undo manager, so all sources it
 * listens to share that one undo history.
 */
package com.zalvevio.framework.general;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

class UndoListener implements UndoableEditListener
{
  final WorkbenchManagerImpl manager;
  UndoListener(WorkbenchManagerImpl manager)
  {
    this.manager = manager;
  }

  public void undoableEditHappened(UndoableEditEvent evt)
  {
    UndoableEdit edit = evt.getEdit();

    manager.undoManager.addEdit(edit);
  }
}
