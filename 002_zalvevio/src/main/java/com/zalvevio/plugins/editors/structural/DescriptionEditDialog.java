/*
 * Dialog that sets the description of the editor's object, not of a sequence, to the confirmed
 * text once the change-fields permission is granted. The old and new descriptions go into a
 * history entry, and the change and the history are wrapped in one undo-and-event block on that
 * object.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class DescriptionEditDialog extends EditDialog {

  private static final long serialVersionUID = 2989983122443585133L;
  final EditDescriptionAction action;

  DescriptionEditDialog(EditDescriptionAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      action.editor.object.startUndoAndEventBlock("Description Change");
      HistoryEntry h = new HistoryEntry("Description changed", action.getManager());
      // The old description must be captured before setDescription below replaces it.
      h.addParameterEntry("Old description", action.editor.object.getDescription());
      String s = getText();
      h.addParameterEntry("New description", s);
      action.editor.object.setDescription(s);
      action.editor.object.addHistory(h);
      action.editor.object.endUndoAndEventBlock();
    }
  }

}
