/*
 * Adds an alignment name-menu action that deletes the sequences the user has marked. setContext
 * enables it only when marks are shown and the marked count is above zero and below the total, so
 * at least one sequence always survives. execute first asks for the alignment-wide delete
 * permission, then checks each marked row for its own deny. It removes the allowed rows in one
 * undo step with a history entry naming them, and warns if any rows were refused.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class RemoveMarkedAlignmentSequencesAction
    extends AbstractSequenceTypeNameAction {

  private static final long serialVersionUID = -2742257869628135343L;

  public final static String PLUGIN_GROUP = "free";

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentNameActionGroup")
        .addAction(this);
  }

  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence) {
    super.setContext(editor, sequence);

    // The cast expects an AlignmentEditor. init adds the action only to the alignment name group.
    AlignmentEditor alignmentEditor = (AlignmentEditor) editor;

    // With marks hidden, the user cannot see what would be deleted, so the action stays disabled
    // whatever is marked.
    if (!(alignmentEditor.getLayoutModel().showMark())) {
      setEnabled(false);
      putValue(SHORT_DESCRIPTION, "Marks not shown");
      return;
    }

    Alignment alignment = alignmentEditor.getAlignment();

    int markedCount = 0;
    int size = alignment.getSequenceCount();
    for (int i = 0; i < size; i++) {
      if (alignmentEditor.isMarked(i)) {
        markedCount++;
      }
    }

    // With 5 sequences and all 5 marked, deletion would empty the alignment. An alignment with no
    // sequences also lands here, because 0 equals 0.
    if (markedCount == alignment.getSequenceCount()) {
      // Would delete all sequences in the alignment
      setEnabled(false);
      putValue(SHORT_DESCRIPTION, "Cannot remove all sequences in the alignment");
      return;
    }

    // The tooltip is cleared when enabling so an earlier reason does not remain.
    if (markedCount == 0) {
      setEnabled(false);
      putValue(SHORT_DESCRIPTION, "No marked sequences");
    } else {
      setEnabled(true);
      putValue(SHORT_DESCRIPTION, null);
    }
  }

  /**
   *
   * @return The name of this action
   */

  @Override
  public String getName() {
    return "Delete Marked Sequences";
  }

  /**
   *
   * @return The version of this action
   */
  @Override
  public double getVersion() {
    return 1;
  }

  /**
   *
   * @return The key identifying this action
   */
  @Override
  public String getClassKey() {
    return "RemoveMarkedAlignmentSequences";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 31;
  }

  @Override
  protected void execute(ActionEvent e) {
    Alignment alignment = ((AlignmentEditor) editor).getAlignment();
    if (!PermissionToolsUi.seekPermission(alignment,
        Permissions.ALIGNMENT_DELETE_SEQUENCES, this, getManager().getCurrentMainFrame())) {
      return;
    }

    List<Integer> denySeq = new ArrayList<>();
    List<Integer> allowedSeq = new ArrayList<>();
    int size = alignment.getSequenceCount();
    for (int i = 0; i < size; i++) {
      if (((MultiSequenceEditor) editor).isMarked(i)) {
        // A null result from getDenies means nothing forbids deleting that sequence. Any non-null
        // result puts the row in the denied list.
        if (PermissionToolsBasic.getDenies(alignment, Permissions.ALIGNMENT_DELETE_SEQUENCES,
            alignment.getSequence(i)) == null) {
          allowedSeq.add(i);
        } else {
          denySeq.add(i);
        }
      }
    }

    if (!allowedSeq.isEmpty()) {
      // The entry is built before removal because joinSequenceNames looks names up by index, and
      // the indices shift once rows are removed.
      HistoryEntry he = new HistoryEntry("Removed sequences", manager);
      he.addParameterEntry("Sequences", joinSequenceNames(allowedSeq, alignment));
      alignment.startUndoAndEventBlock("remove marked");
      // Removing from the highest index down keeps the lower indices valid. With rows 1 and 3
      // marked, removing 1 first would move row 3 to 2, and the wrong sequence would be deleted.
      for (int i = allowedSeq.size() - 1; i >= 0; i--) {
        alignment.removeSequence(allowedSeq.get(i));
      }
      alignment.addHistory(he);
      alignment.endUndoAndEventBlock();
    }
    // The warning appears even when some rows were deleted, so a partial deletion is still
    // reported.
    if (!denySeq.isEmpty()) {
      ClcMessages.showWarning(getManager().getCurrentMainFrame(),
          "Could not delete all marked sequences.", "Permission violation");
    }
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

  /**
   * Joins the names of the given row indices with " | ". Rows named a and b give "a | b", and an
   * empty list gives an empty string.
   */
  private String joinSequenceNames(List<Integer> seqs, Alignment alignment) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0, size = seqs.size(); i < size; i++) {
      if (sb.length() > 0) {
        sb.append(" | ");
      }
      sb.append(alignment.getSequence(seqs.get(i)).getName());
    }
    return sb.toString();
  }
}
