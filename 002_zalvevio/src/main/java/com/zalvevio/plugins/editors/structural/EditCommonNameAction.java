/*
 * Title action that opens a common-name dialog for the given sequence, prefilled with its current
 * common name. The dialog writes the change on confirm.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditCommonNameAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 160492589129862904L;
  final Sequence sequence;
  final ClcObjectInfoEditor editor;

  EditCommonNameAction(ClcObjectInfoEditor editor, WorkbenchManager manager, Sequence sequence) {
    // TitleAction is inner to ClcObjectInfoEditor, so the editor is passed as the enclosing
    // instance.
    editor.super(manager);
    this.editor = editor;
    this.sequence = sequence;
  }

  @Override
  protected void execute(ActionEvent e) {
    EditDialog dialog = new CommonNameEditDialog(this, manager.getCurrentMainFrame(), sequence.getCommonName(), "Edit common name");
    dialog.setVisible(true);
  }

}
