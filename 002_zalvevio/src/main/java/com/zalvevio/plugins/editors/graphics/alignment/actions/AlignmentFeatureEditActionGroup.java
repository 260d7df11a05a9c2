/*
 * Declares an area-type action group at version 1 with an empty name, nested under the alignment
 * feature group.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AlignmentFeatureEditActionGroup extends ActionGroupPlugin
{

  public static final String ID = "AlignmentFeatureEditActionGroup";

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
    return "";
  }

  /**
   * The parent is looked up by AlignmentFeatureActionGroup.ID through the action manager on every
   * call rather than stored.
   */
  public ActionGroup getParent()
  {
    return getManager().getActionManager().findActionGroup(AlignmentFeatureActionGroup.ID);
  }

  public ActionGroup.GroupType getType()
  {
    return ActionGroup.AREATYPE;
  }

}
