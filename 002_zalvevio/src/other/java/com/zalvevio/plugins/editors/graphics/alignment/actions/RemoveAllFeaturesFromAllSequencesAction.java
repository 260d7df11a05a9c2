/*
 * Adds a canvas action that removes every annotation from every sequence of the object open in the
 * editor, as one undoable step. init adds it to six action groups. setContext disables it when the
 * object holds more children than the editor threshold. execute asks for the change-features
 * permission on the whole sequence list before it changes anything. Each changed sequence gets its
 * own history entry while child histories are blocked, and the parent gets one entry only if at
 * least one sequence lost annotations.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterCanvasActionGroup;

import java.awt.event.ActionEvent;
import java.util.List;

public class RemoveAllFeaturesFromAllSequencesAction
    extends AbstractSequenceTypeCanvasAction
    implements SequenceTypeFeatureAction {

  private static final long serialVersionUID = 5401131341754681522L;

  public final static String PLUGIN_GROUP = "free";

  public RemoveAllFeaturesFromAllSequencesAction() {
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup("SequenceListCanvasActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID)
        .addAction(this);
    manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup")
        .addAction(this);
  }

  /**
   * Runs only the superclass set-up and adds the action to no group, unlike init.
   */
  public void initBase(WorkbenchManager initManager) {
    super.init(initManager);
  }

  @Override
  public void setContext(SequenceTypeEditor editor) {
    super.setContext(editor);
    // The test is strictly greater than. If the threshold were 1000, an object with 1000 children
    // keeps the action enabled and one with 1001 disables it and shows the limit as the tooltip.
    if (editor.getObject().getContainedObjects()
        .size() > EditorThresholds.TOO_MANY_CHILDREN) {
      putValue(SHORT_DESCRIPTION,
          "Cannot delete annotations from more than "
              + EditorThresholds.TOO_MANY_CHILDREN + " sequences at once");
      setEnabled(false);
    } else {
      // Clearing the tooltip removes a limit warning left by an earlier, larger object, because
      // putValue keeps values between calls.
      putValue(SHORT_DESCRIPTION, null);
      setEnabled(true);
    }
  }

  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo fi) {
    // The clicked sequence and feature are ignored, so from a feature menu the action still works
    // on all sequences.
    setContext(editor);
  }

  /**
   *
   * @return The name of this action
   */
  @Override
  public String getName() {
    return "Delete All Annotations From All Sequences";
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
    return "RemoveAllAlignmentFeaturesAction";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 50;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void execute(ActionEvent e) throws PersistenceException {
    ClcObject parent = editor.getObject();
    // SequenceType.ALL asks for every sequence under the parent, and the cast relies on the
    // returned list holding only Sequence objects.
    List<Sequence> seqs = (List<Sequence>) SequenceTools.getSequences(SequenceType.ALL,
        parent);

    try {
      // A refusal returns before any undo block is opened, so nothing is changed. The catch only
      // rethrows the persistence failure to the caller.
      if (!PermissionToolsUi.seekPermission(seqs, Permissions.SEQUENCE_CHANGE_FEATURES,
          this, manager.getCurrentMainFrame())) {
        return;
      }
    } catch (PersistenceException ee) {
      throw ee;
    }

    // The undo block groups all removals into one undo step and must be closed at the end. The
    // no-child-histories block is nested inside it and closed before the parent history entry is
    // added.
    parent.startUndoAndEventBlock("delete all annotations");
    parent.startNoChildHistoriesBlock();
    boolean changed = false;
    for (Sequence seq : seqs) {
      // removeAllFeatures returns true only when something was removed, so sequences without
      // annotations get no history entry.
      if (seq.removeAllFeatures()) {
        changed = true;
        seq.addHistory(new HistoryEntry("Removed all annotations", manager));
      }
    }
    parent.endNoChildHistoriesBlock();
    // If no sequence had annotations, the parent history is left as it was, although the undo
    // block is still opened and closed.
    if (changed) {
      parent.addHistory(new HistoryEntry("Removed all annotations", manager));
    }
    parent.endUndoAndEventBlock();
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

}
