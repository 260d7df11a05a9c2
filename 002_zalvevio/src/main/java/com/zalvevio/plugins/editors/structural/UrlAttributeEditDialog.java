/*
 * Dialog that writes a URL attribute value back to the editor's object once the user confirms.
 * After the base confirm handling, it asks for the change-fields permission and checks the typed
 * text against the attribute definition. Valid text is stored inside one undo-and-event block,
 * together with a history entry holding the old and new values. Invalid text only shows a generic
 * validation error.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class UrlAttributeEditDialog extends EditDialog {

  private static final long serialVersionUID = 936574202849472179L;
  final EditUrlAttributeAction action;

  UrlAttributeEditDialog(EditUrlAttributeAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      // The old value is read before the insert below, so the history records the value as it was
      // before this change.
      String oldValue = ClcObjectInfoEditor.getAttributeValue(action.editor, action.attribute);
      String s = getText();
      if (action.attribute.validate(s)) {
        // The undo block is labelled with the attribute description and groups the insert and the
        // history into one step.
        action.editor.object.startUndoAndEventBlock(action.attribute.getDescription());
        HistoryEntry h = new HistoryEntry("Attribute " + action.attribute.getDescription() + " changed", action.getManager());
        h.addParameterEntry("Old value", oldValue);
        h.addParameterEntry("New value", s);
        action.editor.object.insertAttributeInfo(new AttributeInfo(action.attribute, s));
        action.editor.object.addHistory(h);
        action.editor.object.endUndoAndEventBlock();
      } else {
        // A value that fails validate leaves the object untouched; the text stays only in the
        // closed dialog.
        ClcMessages.showError(action.manager.getCurrentMainFrame(), "Validation Error", "Value is not legal according to definition");
      }
    }
  }

}
