/*
 * Dialog that sets a sequence's taxonomy to the confirmed text, provided the change-fields
 * permission is granted for the editor's object. The old and new values go into a history entry,
 * and the change and the history are applied within one undo-and-event block on the sequence.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class TaxonomyEditDialog extends EditDialog {

  private static final long serialVersionUID = 527912213336382180L;
  final EditTaxonomyAction action;

  TaxonomyEditDialog(EditTaxonomyAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      String s = getText();
      action.sequence.startUndoAndEventBlock("Taxonomy Change");
      HistoryEntry h = new HistoryEntry("Taxonomy changed", action.getManager());
      // The old taxonomy is read before setTaxonomy overwrites it.
      h.addParameterEntry("Old name", action.sequence.getTaxonomy());
      h.addParameterEntry("New name", s);
      action.sequence.setTaxonomy(s);
      action.sequence.addHistory(h);
      action.sequence.endUndoAndEventBlock();
    }
  }

}
