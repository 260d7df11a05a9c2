/*
 * Title action that opens an attribute edit dialog, prefilled with the attribute's current value
 * on the editor's object. The dialog title is "Edit " followed by the attribute description, and
 * the dialog itself makes the change when the user confirms.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditAttributeAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 7553264764434329178L;
  final CustomAttribute attribute;
  final ClcObjectInfoEditor editor;

  EditAttributeAction(ClcObjectInfoEditor editor, WorkbenchManager manager, CustomAttribute attribute) {
    // TitleAction is an inner class of ClcObjectInfoEditor, so this qualified call binds the new
    // action to this editor instance.
    editor.super(manager);
    this.editor = editor;
    this.attribute = attribute;
  }

  @Override
  protected void execute(ActionEvent e) {
    String originalValue = ClcObjectInfoEditor.getAttributeValue(editor, attribute);
    EditDialog dialog = new AttributeEditDialog(this, manager.getCurrentMainFrame(), originalValue, "Edit " + attribute.getDescription());
    dialog.setVisible(true);
  }

}
