/*
 * Declares the AlignmentNameActionGroup plugin at version 1, a top-level area-type group with an
 * empty name and no parent group, identified by its ID.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public class AlignmentNameActionGroup extends ActionGroupPlugin
{

  public static final String ID = "AlignmentNameActionGroup";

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
