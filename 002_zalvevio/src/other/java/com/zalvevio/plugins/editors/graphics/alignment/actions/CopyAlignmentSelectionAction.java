/*
 * Adds a Copy entry to the alignment selection open group. The entry forwards to the workbench's
 * general copy action and borrows that action's name and icon, so its label, icon and behaviour
 * all follow that action.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Copy entry of the alignment selection menu, delegating to the workbench
 * copy action.
 */
public class CopyAlignmentSelectionAction extends AbstractSequenceTypeFeatureAction
{

  private static final long serialVersionUID = -8952734394490682384L;
  public static final String PLUGIN_GROUP = "free";

  @Override
  public void init(WorkbenchManager manager)
  {
    super.init(manager);

    // Registration happens in init, after super.init, by looking up
    // AlignmentSelectionOpenActionGroup by its ID.
    manager.getActionManager().findActionGroup(AlignmentSelectionOpenActionGroup.ID).addAction(this);
  }

  /**
   * The editor, sequence and feature info are ignored, because execute does not use them.
   */
  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo info)
  {
  }

  @Override
  public int getPreferredMenuLocation()
  {

    return 0;
  }

  protected void execute(ActionEvent event)
  {

    // A new ActionEvent, with this action as its source and a null command, is passed to the copy
    // action.
    manager.getActionManager().getCopyAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
  }

  @Override
  public String getName()
  {

    return manager.getActionManager().getCopyAction().getName();
  }

  @Override
  public double getVersion()
  {

    return 1;
  }

  @Override
  public String getClassKey()
  {

    return "CopyAlignmentSelectionAction";
  }

  @Override
  public ClcIcon createIcon()
  {

    return manager.getActionManager().getCopyAction().getApplicationIcon();
  }

}
