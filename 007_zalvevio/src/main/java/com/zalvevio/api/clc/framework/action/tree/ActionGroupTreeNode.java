/*
 * Tree node that mirrors an ActionGroup recursively when it is constructed. It adds one
 * ActionTreeNode for each contained action flagged for the action tree, then one child
 * ActionGroupTreeNode for each child group, so actions come before subgroups under a node. Later
 * changes to the group show only if a new node is built.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ActionGroupTreeNode extends DefaultMutableTreeNode implements TreeNodeForActionGroup {

  private static final long serialVersionUID = 3210513681128489477L;

  private ActionGroup actionGroup;

  private WorkbenchManager manager;

  public ActionGroupTreeNode(WorkbenchManager manager, ActionGroup group) {
    this.manager = manager;
    actionGroup = group;
    List<ClcAction> childActions = group.getContainedActions();
    // With BY_PREFERRED_LOCATION, both lists are sorted in place by their natural ordering;
    // otherwise the group's own order is kept.
    if (group.getChildOrder() == ActionGroup.ChildOrder.BY_PREFERRED_LOCATION) {
      Collections.sort(childActions);
    }
    for (ClcAction clcAction : childActions) {
      if (clcAction.isInActionTree()) {
        add(new ActionTreeNode(this.manager, clcAction));
      }
    }
    List<ActionGroup> childGroups = group.getChildGroups();
    if (group.getChildOrder() == ActionGroup.ChildOrder.BY_PREFERRED_LOCATION) {
      Collections.sort(childGroups);
    }
    for (ActionGroup childGroup : childGroups) {
      add(new ActionGroupTreeNode(this.manager, childGroup));
    }
  }

  /**
   * Nested group nodes ignore change notices; only the root override built in ActionTree acts on
   * them.
   */
  @Override
  public void subNodeChanged(TreeNode node) {
    // do nothing, handle @ root level
  }

  @Override
  public ActionGroup getActionGroup() {
    return actionGroup;
  }

  @Override
  public String toString() {
    return actionGroup.getName();
  }

}
