/*
 * Title action that opens a keywords dialog for the given sequence. The dialog is prefilled from
 * the text of the editor's keywords field, not read from the sequence, so it shows what the editor
 * currently displays.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

class EditKeywordsAction extends ClcObjectInfoEditor.TitleAction {

  private static final long serialVersionUID = 5352402727400762707L;
  final Sequence sequence;
  final ClcObjectInfoEditor editor;

  EditKeywordsAction(ClcObjectInfoEditor editor, WorkbenchManager manager, Sequence sequence) {
    // The editor is the enclosing instance required by the inner TitleAction.
    editor.super(manager);
    this.editor = editor;
    this.sequence = sequence;
  }

  @Override
  protected void execute(ActionEvent e) {
    KeywordsEditDialog dialog = new KeywordsEditDialog(this, manager.getCurrentMainFrame(), editor.keywordsField.getText(), "Edit Keywords");
    dialog.setVisible(true);
  }

}
