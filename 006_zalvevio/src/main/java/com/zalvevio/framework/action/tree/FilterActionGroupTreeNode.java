/*
 * A tree node that mirrors an action group but keeps only the entries a ToolBoxActionFilter
 * accepts, building the whole filtered subtree in its constructor. CommonActionTree.searchTools
 * uses it as the root of the filtered model. getActionGroup still returns the full, unfiltered
 * group.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.framework.action.tree.ActionGroupTreeNode;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeNode;
import com.zalvevio.api.clc.framework.action.tree.TreeNodeForActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class FilterActionGroupTreeNode extends DefaultMutableTreeNode implements TreeNodeForActionGroup {
    private static final long serialVersionUID = 1L;

    private final ActionGroup unfilteredActionGroup;

    /**
     * Actions are added before child groups. A group whose own name matches is added whole as an
     * unfiltered ActionGroupTreeNode. Any other group is filtered recursively and kept only if
     * some descendant matched. For example, searching "trim" keeps a group named "Trim Tools"
     * complete but cuts a group "Preprocessing" down to its matching actions.
     */
    public FilterActionGroupTreeNode(WorkbenchManager manager, ActionGroup unfilteredActionGroup, ToolBoxActionFilter filter) {
        this.unfilteredActionGroup = unfilteredActionGroup;

        List<ClcAction> childActions = unfilteredActionGroup.getContainedActions();
        if (unfilteredActionGroup.getChildOrder() == ActionGroup.ChildOrder.BY_PREFERRED_LOCATION) {
            // For groups ordered by preferred location, the list the group returned is sorted by
            // the actions' natural order. Other groups keep their given order.
            Collections.sort(childActions);
        }
        for (ClcAction childAction : childActions) {
            // Actions not shown in the action tree are skipped even when they match.
            if (childAction.isInActionTree()) {
                if (filter.satisfies(childAction)) {
                    add(new ActionTreeNode(manager, childAction));
                }
            }
        }
        List<ActionGroup> childGroups = unfilteredActionGroup.getChildGroups();
        if (unfilteredActionGroup.getChildOrder() == ActionGroup.ChildOrder.BY_PREFERRED_LOCATION) {
            Collections.sort(childGroups);
        }
        for (ActionGroup childGroup : childGroups) {
            if (filter.satisfies(childGroup)) {
                add(new ActionGroupTreeNode(manager, childGroup));
            } else {
                FilterActionGroupTreeNode childTreeNode = new FilterActionGroupTreeNode(manager, childGroup, filter);
                if (childTreeNode.isNotEmpty()) {
                    add(childTreeNode);
                }
            }
        }
    }

    /**
     * Intentionally does nothing: the filtered nodes are built once and not updated afterwards.
     */
    public void subNodeChanged(TreeNode subNode) {

    }

    @Override
    public ActionGroup getActionGroup() {
        return unfilteredActionGroup;
    }

    /**
     * The constructor of a parent node uses this to drop child groups where nothing matched.
     */
    public boolean isNotEmpty() {
        int childCount = getChildCount();
        return childCount > 0;
    }

    @Override
    public String toString() {
        return unfilteredActionGroup.getName();
    }

}
