/*
 * Builds the "Selection groups" submenu for a phylogenetic tree. The menu has an action that
 * creates a group from the selected nodes, a separator, and then one toggle entry per existing
 * group. Each action changes the group membership of the selected nodes inside an undo-and-event
 * block. It records before and after states in a TreeGroupsUndo, posts that to the tree, and then
 * calls the listener with a null event. Toggle entries fix their add-or-remove choice and their
 * bold label when they are constructed.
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

public final class TreeGroupsWorkbenchTools {

	private TreeGroupsWorkbenchTools() { }

	public static ActionGroup getGroupsActionGroup(WorkbenchManager manager, final PhyloTree phyloTree, final List<PhyloNode> selectedNodes, final ActionListener listener) {
		ActionGroup actionGroup = new ActionGroup(manager, "", "Selection groups", ActionGroup.SUBMENUTYPE, null);
		// Keeps insertion order: the create action, the separator, then the groups in the order
		// TreeGroupsTools.getGroups returns them.
		actionGroup.setShouldSortActions(false);
		actionGroup.setPreferredMenuLocation(0);

		// new
		NewGroupAction newGroupAction = new NewGroupAction(phyloTree, selectedNodes, listener);
		// Each action is initialized with the manager before it is added to the group.
		newGroupAction.init(manager);
		actionGroup.addAction(newGroupAction);
		actionGroup.addAction(new MenuSplitAction(0));
		
		for (String group : TreeGroupsTools.getGroups(phyloTree)) {
			ToggleGroupAction action = new ToggleGroupAction(group, phyloTree, selectedNodes, listener);
			action.init(manager);
			actionGroup.addAction(action);
		}
		
		return actionGroup;
	}

	/**
	 * Asks for a name through an EditTextAction and adds each selected node to the group with that
	 * name.
	 */
	private static class NewGroupAction extends DefaultClcAction {

		private static final long serialVersionUID = 1L;

		private final PhyloTree tree;
		private final List<PhyloNode> selectedNodes;
		private final ActionListener actionListener;

		public NewGroupAction(PhyloTree tree, List<PhyloNode> selectedNodes, final ActionListener actionListener) {
			this.tree = tree;
			this.selectedNodes = selectedNodes;
			this.actionListener = actionListener;
		}
		
		@Override
		public String getClassKey() {
			// no persistent settings
			return "";
		}

		@Override
		public String getName() {
			return "Create Selection Group";
		}

		protected void execute(ActionEvent e) throws Exception {

			// Receives the name from the dialog callback. It stays null when the user cancels,
			// because editText runs only on confirm.
			final AtomicReference<String> newGroupName = new AtomicReference<String>();
			
			EditTextAction newGroupAction = new EditTextAction("New selection group", "Create new selection group", "", "Create selection group") {
				private static final long serialVersionUID = 1L;
				@Override
				protected boolean editText(String text) {
					newGroupName.set(text);
					// Always accepts the text, so the dialog closes on the first confirm.
					return true;
				}
			};
			
			newGroupAction.init(getManager());
			// execute shows a modal dialog and returns only after it closes, so the name is ready
			// to read below.
			newGroupAction.execute(e);
			
			if (newGroupName.get() != null) {
				
				final String groupName = newGroupName.get();

				final TreeGroupsTools.TreeGroupsUndo undoableEditSupport = new TreeGroupsTools.TreeGroupsUndo(tree, selectedNodes, groupName, actionListener);
				// The before state is recorded before any node changes; the after state is
				// recorded once all of them have changed.
				undoableEditSupport.recordGroupStateBefore();
				
				tree.startUndoAndEventBlock(String.format("Create Selection Group %s", groupName));
				for (PhyloNode node : selectedNodes) {
					TreeGroupsTools.addNodeToGroup(node, groupName);
				}
				try {
					undoableEditSupport.recordGroupStateAfter();
					tree.postEdit(undoableEditSupport);
					tree.endUndoAndEventBlock();
					if (actionListener != null) {
						// The listener receives null rather than an ActionEvent.
						actionListener.actionPerformed(null);
					}
				} catch(Exception ex) {
					throw ex;
				}
			}
		}
	}
	
	/**
	 * Adds every selected node to the group, or removes them all if every selected node was
	 * already in it when the menu was built.
	 */
	private static class ToggleGroupAction extends DefaultClcAction {

		private static final long serialVersionUID = 1L;

		private final String group;
		private final PhyloTree tree;
		private final List<PhyloNode> selectedNodes;
		private final boolean selectedIsInGroup;
		private final ActionListener actionListener;

		public ToggleGroupAction(String group, PhyloTree tree, List<PhyloNode> selection, final ActionListener listener) {
			
			this.group = group;
			this.tree = tree;
			this.selectedNodes = selection;
			this.actionListener = listener;
			
			// Starts true and becomes false at the first node outside the group. For example, if
			// only node A of nodes A and B is in group "x", the result is false and the entry adds
			// both. With no selected nodes, the value stays true.
			boolean selectedIsInGroup = true;
			for (PhyloNode node : selection) {
				if (!TreeGroupsTools.isNodeInGroup(node, group)) {
					selectedIsInGroup = false;
					break;
				}
			}
			this.selectedIsInGroup = selectedIsInGroup;
		}
		
		@Override
		public String getClassKey() {
			// no persistent settings
			return null;
		}

		@Override
		public String getName() {
			// A bold label marks a group that already holds the whole selection, so choosing it
			// removes those nodes.
			return  selectedIsInGroup ? String.format("<html><b>%s</b></html>", this.group) : this.group;
		}

		protected void execute(ActionEvent e) throws Exception {

			final TreeGroupsTools.TreeGroupsUndo undoableEditSupport = new TreeGroupsTools.TreeGroupsUndo(tree, selectedNodes, group, actionListener);
			undoableEditSupport.recordGroupStateBefore();
			
			tree.startUndoAndEventBlock(String.format("Toggle Selection Group %s", group));
			for (PhyloNode node : selectedNodes) {
				// Uses the membership computed at construction, not the current membership of each
				// node.
				if (selectedIsInGroup) {
					TreeGroupsTools.removeNodeFromGroup(node, group);
				} else {
					TreeGroupsTools.addNodeToGroup(node, group);
				}
			}
			try {
				undoableEditSupport.recordGroupStateAfter();
				tree.postEdit(undoableEditSupport);
				tree.endUndoAndEventBlock();
				if (actionListener != null) {
					actionListener.actionPerformed(null);
				}
			} catch(Exception ex) {
				throw ex;
			}
		}
	}
}
