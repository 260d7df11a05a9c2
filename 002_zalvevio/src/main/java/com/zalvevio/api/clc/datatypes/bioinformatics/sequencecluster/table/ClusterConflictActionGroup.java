/*
 * Describes the action group registered under the key "ClusterConflictActionGroup", with no name
 * or parent and the area group type; ClusterTableModel looks it up by this key to supply the
 * actions for a clicked conflict-table cell.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

public
class ClusterConflictActionGroup
extends
    ActionGroupPlugin {

//
// Static data members
//

public final static String ID              = "ClusterConflictActionGroup";

public final static String PLUGIN_GROUP    = "progene";

//
// Instance methods
//

public double getVersion() {
  return 1.0;
}

@Override
public String getClassKey() {
  return ID;
}

public String getName() {
  return null;
}

public ActionGroup getParent() {
  return null;
}

public ActionGroup.GroupType getType() {
  return ActionGroup.AREATYPE;
}

}
/*No code after this point*/
