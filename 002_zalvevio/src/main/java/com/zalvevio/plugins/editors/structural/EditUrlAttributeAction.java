package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditUrlAttributeAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 1008984098306339063L;
  final CustomAttribute attribute;
  final ClcObjectInfoEditor editor;

  EditUrlAttributeAction(ClcObjectInfoEditor editor, WorkbenchManager manager, CustomAttribute attribute) {
    // The qualified super call makes the editor the enclosing instance of TitleAction.
    editor.super(manager);
    this.editor = editor;
    this.attribute = attribute;
  }

  @Override
  protected void execute(ActionEvent e) {
    String originalValue = ClcObjectInfoEditor.getAttributeValue(editor, attribute);
    if (originalValue == null || originalValue.equals("")) {
      originalValue = "http://";
    }
    EditDialog dialog = new UrlAttributeEditDialog(this, manager.getCurrentMainFrame(), originalValue, "Edit " + attribute.getDescription());
    dialog.setVisible(true);
  }

}
