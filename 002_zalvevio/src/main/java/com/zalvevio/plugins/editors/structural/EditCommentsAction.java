/*
 * Title action that opens a comments dialog for the given sequence, prefilled with its current
 * comments. The dialog applies the edit only when the user confirms.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditCommentsAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = -7037531413346942553L;
  final Sequence sequence;
  final ClcObjectInfoEditor editor;

  EditCommentsAction(ClcObjectInfoEditor editor, WorkbenchManager manager, Sequence sequence) {
    // The qualified super call makes the editor the enclosing instance of the inner TitleAction.
    editor.super(manager);
    this.editor = editor;
    this.sequence = sequence;
  }

  @Override
  protected void execute(ActionEvent e) {
    CommentsEditDialog dialog = new CommentsEditDialog(this, manager.getCurrentMainFrame(), sequence.getComments(), "Edit Comments");
    dialog.setVisible(true);
  }

}
