/*
 * Selects the region of the clicked annotation within its own row of the alignment. execute finds
 * that row and sets the selection and active position to the feature's region, with following the
 * selection switched off around the change.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Action that selects the region of an annotation in the alignment.
 */

public class SelectAlignmentFeatureAction extends AbstractSequenceTypeFeatureAction {

  public static final String PLUGIN_GROUP = "free";
  private static final long serialVersionUID = -8608091159359947078L;

  public SelectAlignmentFeatureAction() {
  }


  @Override
  public void init(WorkbenchManager edirector) {
    super.init(edirector);
    edirector.getActionManager().findActionGroup("AlignmentFeatureOpenActionGroup")
        .addAction(this);
  }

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
    return "SelectAlignmentFeatureAction";
  }

  @Override
  public String getName() {
    return "Select Annotation";
  }

  @Override
  public int getPreferredMenuLocation() {
    return 10;
  }

  @Override
  protected void execute(ActionEvent e) {
    AlignmentEditor alignEditor = ((AlignmentEditor) editor);
    Alignment alignment = alignEditor.getAlignment();
    // Following the selection is suspended before the change and resumed right after.
    alignEditor.suspendFollowSelection();
    int sequenceNum = -1;
    // Rows are matched by object identity (==), not equals, so a different but equal Sequence
    // object does not match. sequenceNum keeps -1 when no row matches.
    for (int i = 0; i < alignment.getSequenceCount(); i++) {
      if (alignment.getSequence(i) == sequence) {
        sequenceNum = i;
        break;
      }
    }

    alignment.getSelection().setSelectionAndActivePosition(sequenceNum,
        featureInfo.region);
    alignEditor.resumeFollowSelection();
  }



  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }
}
