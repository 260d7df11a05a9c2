/*
 * Dialog that writes a custom attribute value back to the editor's object once the user confirms.
 * After the base confirm handling, it asks for the change-fields permission and reads the current
 * value. It then checks the typed text against the attribute definition. Valid text is stored
 * inside one undo-and-event block, along with a history entry holding the old and new values.
 * Invalid text is not stored and shows a validation error instead. The owning action supplies the
 * editor, the attribute and the workbench manager.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class AttributeEditDialog extends EditDialog {

  private static final long serialVersionUID = 2934821059524915288L;
  /**
   * Owning action that gives this dialog the editor, the attribute being edited and the manager
   * used for frames and history.
   */
  final EditAttributeAction action;

  AttributeEditDialog(EditAttributeAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    // If permission is refused, nothing below runs and the object keeps its value.
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, action.manager.getCurrentMainFrame())) {
      // The old value is read before the insert further down, so the history records what was
      // there before this change.
      String oldValue = ClcObjectInfoEditor.getAttributeValue(action.editor, action.attribute);
      String s = getText();
      if (action.attribute.validate(s)) {
        // The block is opened before the insert and the history call, so both land in one undo
        // step labelled with the attribute description.
        action.editor.object.startUndoAndEventBlock(action.attribute.getDescription());
        HistoryEntry h = new HistoryEntry("Attribute " + action.attribute.getDescription() + " changed", action.getManager());
        h.addParameterEntry("Old value", oldValue);
        h.addParameterEntry("New value", s);
        action.editor.object.insertAttributeInfo(new AttributeInfo(action.attribute, s));
        action.editor.object.addHistory(h);
        action.editor.object.endUndoAndEventBlock();
      } else {
        // decimal number types get a message naming the type, and the bounds for bounded ones
        if (action.attribute.getAttributeType() == "Decimal number" || action.attribute.getAttributeType() == "Bounded decimal number") {
          String attributeErrorMsg = "Value has to be " + action.attribute.getAttributeType();
          if (action.attribute.getAttributeType() == "Bounded decimal number") {
            // The cast depends on bounded attributes being CustomNumberAttribute instances; with
            // bounds printing as 0 and 10 the message reads "Value has to be Bounded decimal
            // number between 0 and 10".
            attributeErrorMsg += " between " + ((CustomNumberAttribute) action.attribute).getMinimumValue() + " and " +
                ((CustomNumberAttribute) action.attribute).getMaximumValue();
          }

          ClcMessages.showError(action.manager.getCurrentMainFrame(), "Validation Error", attributeErrorMsg);
        } else {
          // Every other attribute type gets this one fixed message, whatever the reason for the
          // failure.
          ClcMessages.showError(action.manager.getCurrentMainFrame(), "Validation Error", "Value is not legal according to definition");
        }
      }
    }
  }

}
