/*
 * Dialog that replaces a sequence's comments with the confirmed text, but only when the
 * change-fields permission is granted for the editor's object. The old and new comments go into a
 * history entry. The new comments and the history are applied within one undo-and-event block on
 * the sequence.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class CommentsEditDialog extends EditDialog {

  private static final long serialVersionUID = 3679035623955162147L;
  final EditCommentsAction action;

  CommentsEditDialog(EditCommentsAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      action.sequence.startUndoAndEventBlock("Comment Change");
      HistoryEntry h = new HistoryEntry("Comments changed", action.getManager());
      // The old comments are read before setComments below, so the history keeps the previous text
      // rather than the new one.
      String oldValue = action.sequence.getComments();
      h.addParameterEntry("Old comments", oldValue);
      String s = getText();
      h.addParameterEntry("New comments", s);
      action.sequence.setComments(s);
      action.sequence.addHistory(h);
      action.sequence.endUndoAndEventBlock();
    }
  }

}
