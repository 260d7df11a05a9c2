/*
 * Dialog that sets a sequence's common name to the confirmed text, provided the change-fields
 * permission is granted for the editor's object. The old and new names go into a history entry,
 * and both the rename and the history are applied within one undo-and-event block on the sequence.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class CommonNameEditDialog extends EditDialog {

  private static final long serialVersionUID = -3030495428454888994L;
  final EditCommonNameAction action;

  CommonNameEditDialog(EditCommonNameAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      String s = getText();
      action.sequence.startUndoAndEventBlock("Common name Change");
      HistoryEntry h = new HistoryEntry("Common name changed", action.getManager());
      // The old name is read while building the entry, before setCommonName overwrites it.
      h.addParameterEntry("Old name", action.sequence.getCommonName());
      h.addParameterEntry("New name", s);
      action.sequence.setCommonName(s);
      action.sequence.addHistory(h);
      action.sequence.endUndoAndEventBlock();
    }

  }

}
