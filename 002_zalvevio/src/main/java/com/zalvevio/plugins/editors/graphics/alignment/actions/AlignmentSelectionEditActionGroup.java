/*
 * Declares an area-type action group at version 1 whose name is null, nested under the alignment
 * selection group.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AlignmentSelectionEditActionGroup extends ActionGroupPlugin
{

  public static final String ID = "AlignmentSelectionEditActionGroup";

  public double getVersion()
  {
    return 1;
  }

  @Override
  public String getClassKey()
  {
    return ID;
  }

  public String getName()
  {
    return null;
  }

  /**
   * The parent is looked up by AlignmentSelectionActionGroup.ID through the action manager on
   * every call rather than stored.
   */
  public ActionGroup getParent()
  {
    return getManager().getActionManager().findActionGroup(AlignmentSelectionActionGroup.ID);
  }

  public ActionGroup.GroupType getType()
  {
    return ActionGroup.AREATYPE;
  }

}
