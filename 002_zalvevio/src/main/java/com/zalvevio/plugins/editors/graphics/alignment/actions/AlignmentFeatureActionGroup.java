/*
 * Declares the AlignmentFeatureActionGroup plugin at version 1, a top-level area-type group with
 * an empty name and no parent.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AlignmentFeatureActionGroup extends ActionGroupPlugin
{

  /**
   * The delete, edit, open and ticks groups find this group through the action manager by this ID.
   */
  public static final String ID = "AlignmentFeatureActionGroup";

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

  public ActionGroup getParent()
  {
    return null;
  }

  public ActionGroup.GroupType getType()
  {
    return ActionGroup.AREATYPE;
  }

}
