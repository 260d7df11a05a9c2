/*
 * Selects the whole row of the clicked sequence name, in one call that covers the full alignment
 * width.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Action that selects an entire sequence in the alignment.
 */

public class SelectAlignmentSequenceAction
    extends AbstractSequenceTypeNameAction {

  public static final String PLUGIN_GROUP = "free";
  private static final long serialVersionUID = -2492066635469032557L;

  public SelectAlignmentSequenceAction() {
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    manager.getActionManager().findActionGroup("AlignmentNameActionGroup")
        .addAction(this);
  }

  @Override
  public int getPreferredMenuLocation() {
    return 10;
  }

  @Override
  protected void execute(ActionEvent e) {
    Alignment alignment = ((AlignmentEditor) editor).getAlignment();
    // getSequenceNumber gives the clicked sequence's row, and the region runs from column 0 to the
    // alignment length, so it covers the row whatever the current selection was.
    alignment.getSelection().setSelection(alignment.getSequenceNumber(sequence),
        new Region(0, alignment.getLength()));
  }

  /**
   *
   * @return The name of this action
   */

  @Override
  public String getName() {
    return "Select Sequence";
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
    return "SelectAlignmentSequenceAction";
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }
}
