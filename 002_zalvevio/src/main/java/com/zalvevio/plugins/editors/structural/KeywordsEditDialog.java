/*
 * Dialog that replaces a sequence's keywords with the confirmed text, provided the change-fields
 * permission is granted for the editor's object. It records the old and new keywords in a history
 * entry and stores the new ones as a Keywords object inside one undo-and-event block. It then
 * marks the sequence dirty.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.EditDialog;

import java.awt.Frame;

class KeywordsEditDialog extends EditDialog {

  private static final long serialVersionUID = 789736261548803606L;
  final EditKeywordsAction action;

  KeywordsEditDialog(EditKeywordsAction action, Frame parent, String text, String title) {
    super(parent, text, title);
    this.action = action;
  }

  @Override
  protected void confirmPressed() {
    super.confirmPressed();
    if (PermissionToolsUi.seekPermission(action.editor.object, Permissions.CLC_OBJECT_CHANGE_FIELDS, this, this)) {
      action.sequence.startUndoAndEventBlock("Keyword Change");
      Keywords old = action.sequence.getKeywords();
      HistoryEntry h = new HistoryEntry("Keywords changed", action.getManager());
      // A sequence with no keywords yet records an empty string as its old value, so the history
      // entry never gets a null.
      h.addParameterEntry("Old keywords", old != null ? old.getKeywords() : "");
      String s = getText();
      h.addParameterEntry("New keywords", s);
      action.sequence.addHistory(h);
      // The typed text is wrapped whole in a new Keywords object; unlike the sibling dialogs, the
      // history entry is added before the value is set.
      action.sequence.setKeywords(new Keywords(s));
      action.sequence.endUndoAndEventBlock();
      // This runs after the undo block has closed, so the dirty flag is set outside the grouped
      // change.
      action.sequence.setDirty(true);
    }
  }

}
