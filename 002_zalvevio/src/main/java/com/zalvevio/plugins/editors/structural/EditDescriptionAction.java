/*
 * Title action that opens a description dialog prefilled with the description of the editor's
 * object. It holds no sequence, because the description lives on the object.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditDescriptionAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 3585003810768561048L;
  final ClcObjectInfoEditor editor;

  EditDescriptionAction(ClcObjectInfoEditor editor, WorkbenchManager manager) {
    // The qualified super call supplies the editor as the enclosing instance of TitleAction.
    editor.super(manager);
    this.editor = editor;
  }

  protected void execute(ActionEvent e) {
    EditDialog dialog = new DescriptionEditDialog(this, manager.getCurrentMainFrame(), editor.object.getDescription(), "Edit Description");
    dialog.setVisible(true);
  }

}
