/*
 * Declares a submenu-type action group named "Delete" at version 1, placed under the alignment
 * feature group.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AlignmentFeatureDeleteActionGroup extends ActionGroupPlugin
{

  public static final String ID = "AlignmentFeatureDeleteActionGroup";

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
    return "Delete";
  }

  public ActionGroup getParent()
  {
    // The parent is resolved from AlignmentFeatureActionGroup.ID through the manager's action
    // manager each time this method is called.
    return getManager().getActionManager().findActionGroup(AlignmentFeatureActionGroup.ID);
  }

  public ActionGroup.GroupType getType()
  {
    return ActionGroup.SUBMENUTYPE;
  }

}
