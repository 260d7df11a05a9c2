/*
 * The toolbox action tree, built from the static toolbox top group with its groups and actions
 * sorted. On an ActionManagerImpl it listens for action list events: those caused by algorithm
 * actions queue one rebuild on the Swing thread. Navigate requests expand, scroll to and select
 * the action with a given class key. Every toolbox action gets an enable listener that repaints
 * the tree. The popup reuses the shared toolbox group after giving each context action the
 * selected class key.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.framework.action.tree.ActionTreeContextAction;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeNode;
import com.zalvevio.api.clc.framework.action.tree.TreeNodeForActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.ActionManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ToolBoxActionTree extends CommonActionTree implements UserSettingsStateable {
    private static final long serialVersionUID = 673651694971010225L;

    private ClcAction.EnableListener eListener;
    private ActionManagerImpl.ActionListListener actionListListener;
    private ActionManagerImpl.NavigateToActionListener navigateToActionListener;
    /**
     * True while a refresh is queued, so a burst of events leads to a single refreshTree call.
     */
    private AtomicBoolean refreshInQueue = new AtomicBoolean(false);

    public ToolBoxActionTree(WorkbenchManager manager) {
        super(manager);
        setName("toolbox.action.tree");
    }

    @Override
    protected final void init() {
        // eListener is created before super.init so it is ready for any getActions call made
        // during it.
        eListener = new ClcAction.EnableListener() {

            @Override
            public void enabled(boolean isEnabled) {
                repaint();
            }

        };
        super.init();
        ActionManager actionManager = getManager().getActionManager();
        // Listeners are attached only for ActionManagerImpl. With any other manager the tree
        // neither refreshes on action list changes nor answers navigate requests.
        if (actionManager instanceof ActionManagerImpl) {
            ActionManagerImpl amImpl = (ActionManagerImpl)actionManager;
            actionListListener = actionListEvent -> checkRefreshNeeded(actionListEvent);
            amImpl.addActionListListener(actionListListener);
            navigateToActionListener = this::navigateToAction;
            amImpl.addNavigateToActionListener(navigateToActionListener);
        }
    }

    protected List<ActionGroup> getGroups() {
        // Copies the child groups into a new list before sorting, so the group's own list is not
        // reordered.
        List<ActionGroup> sortedGroups = new ArrayList<ActionGroup>(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroups());
        Collections.sort(sortedGroups);
        return sortedGroups;
    }

    protected List<ClcAction> getActions() {
        List<ClcAction> containedActions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActions();

        List<ClcAction> allActions= StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActionsDeep();
        // Removing before adding means repeated getActions calls do not register the listener
        // twice on an action.
        for (ClcAction action : allActions) {
            action.removeEnableListener(eListener);
            action.addEnableListner(eListener);
        }

        // Unlike getGroups, this sorts the list the group returned directly.
        Collections.sort(containedActions);
        return containedActions;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        ActionManager actionManager = getManager().getActionManager();
        if (actionManager instanceof ActionManagerImpl) {
            ActionManagerImpl amImpl = (ActionManagerImpl)actionManager;
            if (actionListListener != null) {
                amImpl.removeActionListListener(actionListListener);
            }
            if (navigateToActionListener != null) {
                amImpl.removeNavigateToActionListener(navigateToActionListener);
            }
        }
    }

    /**
     * Only events whose source is an AlgoAction cause a refresh.
     */
    private void checkRefreshNeeded(ActionManagerImpl.ActionListEvent e) {
        Object source = e.getSource();
        boolean refreshNeeded = false;
        if (source instanceof AlgoAction) {
            refreshNeeded = true;
        }
        if (refreshNeeded) {
            // compareAndSet lets only the first event queue a refresh. The flag is cleared before
            // refreshTree runs, so an event that arrives during the refresh queues a new one.
            if (refreshInQueue.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> {
                    refreshInQueue.set(false);
                    refreshTree(this);
                });
            }
        }
    }

    /**
     * Searches the current model, so while a search is active only actions in the filtered tree
     * can be found. An unknown class key leaves the tree unchanged.
     */
    private void navigateToAction(String classKey) {
        TreeNodeForActionGroup root = (TreeNodeForActionGroup) getModel().getRoot();
        TreeNode[] pathToAction = tryGetPathOf(root, classKey);
        if (pathToAction != null) {
            TreePath path = new TreePath(pathToAction);
            expandPath(path);
            scrollPathToVisible(path);
            setSelectionPath(path);
        }
    }

    /**
     * Depth first over the children in order, and the first match wins. A child is searched as a
     * group before it is checked as an action node. Returns the path from the model root to the
     * action node, or null. classKey must not be null once an action node is reached.
     */
    private TreeNode[] tryGetPathOf(TreeNodeForActionGroup startAt, String classKey) {
        int childCount = startAt.getChildCount();
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            TreeNode child = startAt.getChildAt(childIndex);
            if (child instanceof TreeNodeForActionGroup) {
                TreeNodeForActionGroup groupNode = (TreeNodeForActionGroup) child;
                TreeNode[] forChild = tryGetPathOf(groupNode, classKey);
                if (forChild != null) {
                    return forChild;
                }
            }
            if (child instanceof ActionTreeNode) {
                ActionTreeNode actionNode = (ActionTreeNode) child;
                ClcAction action = actionNode.getAction();
                String ck = action.getClassKey();
                if (classKey.equals(ck)) {
                    return actionNode.getPath();
                }
            }
        }
        return null;
    }

    @Override
    protected JPopupMenu getActionPopup() {
        String selectedClasskey = getSelectedClasskey();
        if (selectedClasskey == null) {
            return null;
        }
        ActionGroup actionGroup = ToolBoxActionTreePopupGroup.getSharedToolboxActionGroup();
        for (ClcAction action : actionGroup.getContainedActionsDeep()) {
            if (action instanceof ActionTreeContextAction) {
                ActionTreeContextAction contextAction = (ActionTreeContextAction) action;
                contextAction.setContext(selectedClasskey, this);
            }
        }
        return actionGroup.getPopup();
    }

}
