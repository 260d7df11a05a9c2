/*
 * Adds a feature-menu action that removes, from every sequence of the editor's object, the
 * annotations whose type matches the clicked annotation. setContext stores the clicked feature,
 * labels the menu item with its type and applies the same child-count limit as the remove-all
 * action. execute reads that type, asks for the change-features permission on all sequences, then
 * removes inside one undo block. Sequences that lost annotations get a history entry, and the
 * parent gets one only if any did.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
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

import java.awt.event.ActionEvent;
import java.util.List;

public class RemoveAllFeaturesFromAllSequencesByTypeAction
    extends AbstractSequenceTypeFeatureAction {

  private static final long serialVersionUID = -3015677492592000975L;

  public final static String PLUGIN_GROUP = "free";

  public RemoveAllFeaturesFromAllSequencesByTypeAction() {
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentFeatureDeleteActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup("SequenceListFeatureDeleteActionGroup")
        .addAction(this);
    manager.getActionManager().findActionGroup("SequenceClusterFeatureDeleteActionGroup")
        .addAction(this);
  }

  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence,
      FeatureInfo featureInfo) {
    super.setContext(editor, sequence, featureInfo);
    // The context-specific label replaces the generic getName text. A clicked feature of type CDS
    // gives "Delete Annotations of Type 'CDS' From All Sequences".
    putValue(NAME,
        "Delete Annotations of Type '" + featureInfo.feature.getType() + "' From All Sequences");
    // Strictly greater than the threshold disables the action. A count equal to the threshold is
    // still allowed.
    if (editor.getObject().getContainedObjects()
        .size() > EditorThresholds.TOO_MANY_CHILDREN) {
      putValue(SHORT_DESCRIPTION,
          "Cannot delete annotations from more than "
              + EditorThresholds.TOO_MANY_CHILDREN + " sequences at once");
      setEnabled(false);
    } else {
      // Resets the tooltip so a limit warning from an earlier context does not linger.
      putValue(SHORT_DESCRIPTION, null);
      setEnabled(true);
    }
  }

  @Override
  public int getPreferredMenuLocation() {
    return 30;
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
    return "RemoveAlignmentFeatureTypeAction";
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void execute(ActionEvent e) throws PersistenceException {

    ClcObject parent = editor.getObject();
    List<Sequence> seqs = (List<Sequence>) SequenceTools.getSequences(SequenceType.ALL,
        parent);

    try {
      // When permission is refused, the method returns before the undo block opens, so no sequence
      // is touched.
      if (!PermissionToolsUi.seekPermission(seqs, Permissions.SEQUENCE_CHANGE_FEATURES,
          this, manager.getCurrentMainFrame())) {
        return;
      }
    } catch (PersistenceException ee) {
      throw ee;
    }

    // The type comes from the featureInfo stored by the most recent setContext, so a sequence of
    // any other type keeps its annotations.
    String type = featureInfo.feature.getType();
    parent.startUndoAndEventBlock("remove annotation type");
    parent.startNoChildHistoriesBlock();
    boolean changed = false;
    for (Sequence seq : seqs) {
      // removeFeatureType returns the removed features. A non-empty result is the only case that
      // counts as a change and earns a history entry.
      if (seq.removeFeatureType(type).size() > 0) {
        changed = true;
        seq.addHistory(
            new HistoryEntry("Deleted annotations of type " + type, manager));

      }
    }
    parent.endNoChildHistoriesBlock();
    if (changed) {
      // The parent entry repeats the type so the history shows what was removed.
      parent.addHistory(new HistoryEntry("Deleted annotations of type " + type, manager));
    }
    parent.endUndoAndEventBlock();
  }

  @Override
  public String getName() {
    return "Delete Annotations of This Type From All Sequences";
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

}
