/*
 * Title action that opens a Latin-name dialog for the given sequence, prefilled with its current
 * Latin name. The dialog applies the change when the user confirms.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditLatinNameAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 983544349755652156L;
  final Sequence sequence;
  final ClcObjectInfoEditor editor;

  EditLatinNameAction(ClcObjectInfoEditor editor, WorkbenchManager manager, Sequence sequence) {
    // The qualified super call binds this action to the editor as the enclosing instance of
    // TitleAction.
    editor.super(manager);
    this.editor = editor;
    this.sequence = sequence;
  }

  @Override
  protected void execute(ActionEvent e) {
    EditDialog dialog = new LatinNameEditDialog(this, manager.getCurrentMainFrame(), sequence.getLatinName(), "Edit Latin name");
    dialog.setVisible(true);
  }

}
