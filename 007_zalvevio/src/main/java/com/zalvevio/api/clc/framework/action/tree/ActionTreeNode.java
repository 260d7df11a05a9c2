/*
 * Leaf node that wraps one ClcAction and displays the action's name. Its enabled flag starts from
 * the action's own state and changes only through setEnabled, which tells the tree root so the
 * model and display refresh.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.tree.DefaultMutableTreeNode;

public class ActionTreeNode extends DefaultMutableTreeNode {

  private static final long serialVersionUID = -2297070297898747079L;

  private ClcAction action;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    notifyTree();
  }

  private boolean enabled = true;

  public ActionTreeNode(WorkbenchManager manager, ClcAction action) {
    this.action = action;
    this.enabled = action.isEnabled();
  }

  private void notifyTree() {
    // Only a root that is a group node is notified; a node not yet attached to a tree is its own
    // root and is skipped.
    if (getRoot() instanceof TreeNodeForActionGroup) {
      ((TreeNodeForActionGroup) getRoot()).subNodeChanged(this);
    }
  }

  public ClcAction getAction() {
    return action;
  }

  @Override
  public String toString() {
    return action.getName();
  }

}
