/*
 * A mutable tree node contract that ties a node to its ActionGroup and notifies it when a subnode
 * changes.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ActionGroup;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public interface TreeNodeForActionGroup extends MutableTreeNode {
	public void subNodeChanged(TreeNode subNode);
	public ActionGroup getActionGroup();
	
}
