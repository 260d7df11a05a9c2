/*
 * Title action that opens a taxonomy dialog for the given sequence, prefilled with its current
 * taxonomy and titled "Edit taxonomy name". The dialog writes the change when the user confirms.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditTaxonomyAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = -3663375909271268507L;
  final Sequence sequence;
  final ClcObjectInfoEditor editor;

  EditTaxonomyAction(ClcObjectInfoEditor editor, WorkbenchManager manager, Sequence sequence) {
    // The editor serves as the enclosing instance needed by the inner TitleAction.
    editor.super(manager);
    this.editor = editor;
    this.sequence = sequence;
  }

  @Override
  protected void execute(ActionEvent e) {
    EditDialog dialog = new TaxonomyEditDialog(this, manager.getCurrentMainFrame(), sequence.getTaxonomy(), "Edit taxonomy name");
    dialog.setVisible(true);
  }

}
