/*
 * Builds the "Selection groups" submenu for a phylogenetic tree view: a create entry, a separator,
 * then one toggle entry for each group name that TreeGroupsTools reports for the tree. Each entry
 * works on the node list captured when the menu was built. It records the group state before and
 * after its change in a TreeGroupsUndo and posts that undo inside an undo-and-event block on the
 * tree. It then calls the optional listener with a null event so open viewers can refresh.
 */
package com.zalvevio.api.clc.editors.graphics.tree;

import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeGroupsTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.MenuSplitAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridge to Workbench. Use {@link TreeGroupsTools} for data operations.
 */
public final class TreeGroupsWorkbenchTools {

	/**
	 * Holds only static helpers, so the private constructor stops instances.
	 */
	private TreeGroupsWorkbenchTools() { }

	/**
	 * Returns an action group with options to create and toggle tree leaf selection groups.
	 *  
	 * @param manager The workbench manager
	 * @param tree The phylogenetic tree
	 * @param selectedNodes The node(s) selected
	 * @param actionListener A listener to perform update of currently open tree viewers
	 * @return An action group for opening the "Selection groups" menu
	 */
	public static ActionGroup getGroupsActionGroup(
			final WorkbenchManager manager,
			final PhyloTree tree,
			final List<PhyloNode> selectedNodes,
			final ActionListener actionListener) {
	
		ActionGroup groupsGroup = new ActionGroup(
				manager,
				"",
				"Selection groups",
				ActionGroup.SUBMENUTYPE,
				null);
		// Sorting is off so the create entry and the separator stay above the group entries, in
		// the order they are added.
		groupsGroup.setShouldSortActions(false);
		groupsGroup.setPreferredMenuLocation(0);

		// Add action for creating new group
		NewGroupAction newGroupAction = new NewGroupAction(tree, selectedNodes, actionListener);
		// init gives the action the manager that its execute later reads through getManager to set
		// up the nested text dialog.
		newGroupAction.init(manager);
		groupsGroup.addAction(newGroupAction);
		
		// Add split
		groupsGroup.addAction(new MenuSplitAction(0));
		
		// Add actions to toggle between all groups
		for (String group : TreeGroupsTools.getGroups(tree)) {
			// Each toggle action decides at construction whether it will add or remove, so its
			// label and effect match group membership at the time the menu is built.
			ToggleGroupAction toggleGroupAction = new ToggleGroupAction(group, tree, selectedNodes, actionListener);
			toggleGroupAction.init(manager);
			groupsGroup.addAction(toggleGroupAction);
		}
		return groupsGroup;
	}
	
	private static class NewGroupAction extends DefaultClcAction {

		private static final long serialVersionUID = 1L;
		private final PhyloTree tree;
		private final List<PhyloNode> selectedNodes;
		private final ActionListener actionListener;
		
		public NewGroupAction(
				final PhyloTree tree,
				final List<PhyloNode> selectedNodes,
				final ActionListener actionListener) {
			this.tree = tree;
			this.selectedNodes = selectedNodes;
			this.actionListener = actionListener;
		}
		
		@Override
		public String getName() {
			return "Create Selection Group";
		}

		protected void execute(ActionEvent e) throws Exception {
			// Lets the anonymous dialog callback hand the typed name back. It is set only through
			// editText, which only the dialog's confirm path calls, so leaving the dialog any
			// other way keeps it null and changes nothing.
			final AtomicReference<String> newGroupName = new AtomicReference<String>();
			EditTextAction editTextAction = new EditTextAction(
					"New selection group",
					"Create new selection group",
					"",
					"Create selection group") {
				
				private static final long serialVersionUID = 1L;
				
				@Override
				protected boolean editText(String text) {
					newGroupName.set(text);
					return true;
				}
			};
			editTextAction.init(getManager());
			// The nested dialog is modal, so this call returns only after it has been closed and
			// the name, if any, has been set.
			editTextAction.execute(e);
			if (newGroupName.get() != null) {
				String group = newGroupName.get();
				TreeGroupsTools.TreeGroupsUndo undo = new TreeGroupsTools.TreeGroupsUndo(tree, selectedNodes, group, actionListener);
				// The before state is taken before any node changes and the after state after the
				// loop. Swapping them would make the undo hold two identical states.
				undo.recordGroupStateBefore();
				
				tree.startUndoAndEventBlock(String.format("Create Selection Group %s", group));
				for (PhyloNode node : selectedNodes) {
					TreeGroupsTools.addNodeToGroup(node, group);
				}
				undo.recordGroupStateAfter();
				// The undo is posted inside the block, so it is grouped under the "Create
				// Selection Group" label.
				tree.postEdit(undo);
				tree.endUndoAndEventBlock();
				
				if (actionListener != null) {
					actionListener.actionPerformed(null);
				}
			}
		}
	}
	
	private static class ToggleGroupAction extends DefaultClcAction {
		
		private static final long serialVersionUID = 1L;
		
		private final String group;
		private final PhyloTree tree;
		private final List<PhyloNode> selectedNodes;
		/**
		 * True when every selected node is already in the group, including when the list is empty.
		 * It picks both the label style and the toggle direction.
		 */
		private final boolean selectedIsInGroup;
		private final ActionListener actionListener;
		
		/**
		 * 
		 * @param group The group name
		 * @param tree The tree
		 * @param selectedNodes The selected nodes
		 * @param actionListener A listener that is notified upon execution. Can be null. 
		 */
		public ToggleGroupAction(
				final String group, 
				final PhyloTree tree,
				final List<PhyloNode> selectedNodes,
				final ActionListener actionListener) {
			this.group = group;
			this.tree = tree;
			this.selectedNodes = selectedNodes;
			this.actionListener = actionListener;

			// Example: with three selected nodes, two of them in the group, the loop breaks at the
			// third, so execute adds all three. Only when all three are in the group does it
			// remove them.
			boolean selectedIsInGroupTmp = true;
			for (PhyloNode node : selectedNodes) {
				if (!TreeGroupsTools.isNodeInGroup(node, group)) {
					selectedIsInGroupTmp = false;
					break;
				}
			}				
			this.selectedIsInGroup = selectedIsInGroupTmp;
		}
		
		@Override
		public String getName() {
			// Bold HTML marks a group that already holds the whole selection.
			return selectedIsInGroup
				? String.format("<html><b>%s</b></html>", group)
				: group;
		}
	
		protected void execute(ActionEvent e) throws Exception {
			TreeGroupsTools.TreeGroupsUndo undo = new TreeGroupsTools.TreeGroupsUndo(tree, selectedNodes, group, actionListener);
			// As in the create path, the state is recorded before the loop and again after it.
			undo.recordGroupStateBefore();
			
			tree.startUndoAndEventBlock(String.format("Toggle Selection Group %s", group));
			for (PhyloNode node : selectedNodes) {
				if (selectedIsInGroup) {
					TreeGroupsTools.removeNodeFromGroup(node, group);
				} else {
					TreeGroupsTools.addNodeToGroup(node, group);
				}
			}
			undo.recordGroupStateAfter();
			tree.postEdit(undo);
			tree.endUndoAndEventBlock();
			
			if (actionListener != null) {
				actionListener.actionPerformed(null);
			}
		}
	}
}
