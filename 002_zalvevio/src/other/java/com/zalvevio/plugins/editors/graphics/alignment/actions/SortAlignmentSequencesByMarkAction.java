/*
 * Adds an alignment name-menu action that moves the marked sequences to the top and keeps each
 * group in its original order. execute checks the rearrange permission, splits row indices into
 * marked and unmarked lists, and turns their concatenation into a permutation vector. It applies
 * the permutation inside one undo block and adds a history entry.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class SortAlignmentSequencesByMarkAction
    extends AbstractSequenceTypeNameAction {

  private static final long serialVersionUID = -2742257869628135343L;

  public final static String PLUGIN_GROUP = "free";

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentNameActionGroup")
        .addAction(this);
  }

  /**
   *
   * @return The name of this action
   */

  @Override
  public String getName() {
    return "Sort Sequences by Marked Status";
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
    return "SortAlignmentSequencesByMarkAction";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 41;
  }

  @Override
  protected void execute(ActionEvent e) {
    Alignment alignment = ((AlignmentEditor) editor).getAlignment();
    // Unlike the other actions, this permission request passes the alignment itself, not the
    // action, as the third argument.
    if (!PermissionToolsUi.seekPermission(alignment,
        Permissions.ALIGNMENT_REARRANGE_SEQUENCES, alignment,
        manager.getCurrentMainFrame())) {
      return;
    }

    int sequenceCount = alignment.getSequenceCount();
    List<Integer> marked = new ArrayList<Integer>();
    List<Integer> notMarked = new ArrayList<Integer>();
    // Scanning rows in ascending order keeps both lists sorted, so the sort is stable within the
    // marked and unmarked groups.
    for (int i = 0; i < sequenceCount; i++) {
      if (((MultiSequenceEditor) editor).isMarked(i)) {
        marked.add(i);
      } else {
        notMarked.add(i);
      }
    }
    List<Integer> newSequenceOrder = new ArrayList<Integer>();
    newSequenceOrder.addAll(marked);
    newSequenceOrder.addAll(notMarked);

    // pvector maps each old row to its new position. With 4 rows and rows 1 and 3 marked, the new
    // order is [1,3,0,2], which gives pvector [2,0,3,1].
    int[] pvector = new int[sequenceCount];
    for (int i = 0; i < sequenceCount; i++) {
      pvector[newSequenceOrder.get(i)] = i;
    }
    Permutation rearrangement = PermutationTools.getRearrangement(pvector);
    alignment.startUndoAndEventBlock("sort by marked status");
    // An identity permutation, such as all marked rows already on top, skips the rearrangement.
    // The history entry is still added.
    if (!rearrangement.isIdentity()) {
      alignment.rearrangeSequences(rearrangement);
    }
    alignment
        .addHistory(new HistoryEntry("Sorted sequences by marked status", manager));
    alignment.endUndoAndEventBlock();
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }
}
