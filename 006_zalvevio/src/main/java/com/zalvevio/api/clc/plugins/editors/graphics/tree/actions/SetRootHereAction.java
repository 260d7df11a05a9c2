/*
 * Re-roots the phylogenetic tree at a chosen inner node from the tree editor, after a permission
 * check and, when needed, a confirmation prompt. Before touching the real tree it re-roots a copy
 * to predict whether the old root will be deleted, and asks only if that root carries labels or
 * sequence metadata. The real change runs between attendEventStart and attendEventEnd, together
 * with an undoable edit that snapshots every node's bootstrap value by invariant id before and
 * after, and a history entry. nodeHaveInformation is the static test for whether a node carries
 * such information.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SetRootHereAction extends DefaultClcAction
{
	private static final long serialVersionUID = -7266741451297055966L;
	
	protected TreeEditorIF editor;
	protected PhyloNode node;

	/**
	 * Enabled only when at least one node is given and the first one has a parent and at least one
	 * child, so neither the root nor a leaf qualifies; any further nodes in the list are ignored.
	 */
	public SetRootHereAction(TreeEditorIF editor, List<PhyloNode> nodes)
	{
		super();
		// With an empty list, editor and node stay null; execute depends on both, so the action
		// must stay disabled in this case.
		if(nodes.size() < 1)
		{
			setEnabled(false);
		}
		else
		{
			this.editor = editor;
			node = nodes.get(0);
			if (node.getParent()==null)
			{
				setEnabled(false);
				return;
			}
			if (node.getChildCount()==0)
			{
				setEnabled(false);
				return;
			}
		}
	}

	public String getName()
	{
		return "Set Root At This Node";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "setRootHereAction";
	}

	protected void execute(ActionEvent e)
	{
		PhyloTree tree = editor.getTree();
		// A refused TREE_MOVE_ROOT permission ends the action silently, before any dialog or
		// change.
		if(!PermissionToolsUi.seekPermission(tree, Permissions.TREE_MOVE_ROOT,tree, manager.getCurrentMainFrame()))
			return;
		doMoveRoot();
	}
	
	/**
	 * Both the dry run on the copy and the real change go through this protected hook, so an
	 * override affects the prediction and the result alike.
	 */
	protected void setRoot(PhyloNode node, boolean streamlineOldRoot) 
	{
		PhyloTools.setRootHere(node, streamlineOldRoot);
	}
	private void doMoveRoot() {
		PhyloTree tree = editor.getTree();
		PhyloNode oldRoot = tree.getRoot();
		// The copy and the prompt are needed only when the old root has information that deletion
		// would lose.
		if (nodeHaveInformation(editor, oldRoot)) {
			
			// For the dialog
			PhyloTree treeCopy = (PhyloTree) tree.createObject();
			// The node is found in the copy by the original's id, so this relies on the copy
			// keeping node ids.
			PhyloNode nodeCopy = treeCopy.getNode(node.getId());
			PhyloNode oldRootCopy = treeCopy.getRoot();
			
			// Re-rooting the copy without streamlining leaves the old root in place, so its shape
			// can be checked below.
			setRoot(nodeCopy, false);
			// Deletion is predicted when the old root ends up with exactly one child, or has zero
			// branch length while being neither an orphan nor a leaf.
			boolean willDeleteOldRoot = (oldRootCopy.getChildCount() == 1);
			willDeleteOldRoot |= (oldRootCopy.getBranchLength() == 0 && !oldRootCopy.isOrphan() && !oldRootCopy.isLeaf());
			if (willDeleteOldRoot) {
				int buttonPressed = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(),
						"<html><div width=300>Changing the root will delete the old root. But the old root have associated information (name, metadata, part of a group, etc.)</div></html>", 
						"Delete Old Root", JOptionPane.OK_CANCEL_OPTION);
				// Only an explicit Cancel aborts; closing the dialog returns CLOSED_OPTION, which
				// differs from CANCEL_OPTION, so the re-root then proceeds.
				if (buttonPressed == JOptionPane.CANCEL_OPTION)
					return;
			}
		}

		// The edit, the re-root and the history entry all fall between this call and
		// attendEventEnd, grouped as one event named after the action.
		tree.attendEventStart(getName());
		UndoBootstrapChanges undoBootstrapChanges = new UndoBootstrapChanges(
				tree);
		// The before-state must be taken before setRoot and the after-state after it; the edit is
		// posted early and filled in later, and redo reads stateAfter.
		undoBootstrapChanges.recordStateBefore();
		tree.postEdit(undoBootstrapChanges);

		setRoot(node, true);

		undoBootstrapChanges.recordStateAfter();
		HistoryEntry entry = new HistoryEntry(getName(), getManager());
		tree.addHistory(entry);

		tree.attendEventEnd();
	}

	/**
	 * Returns true at the first sign of information: a non-null, non-empty "name", "Description"
	 * or "latin name" label, or at least one metadata name on the node's sequence. Empty strings
	 * count as no information, and a node with no sequence skips the metadata check.
	 */
	static boolean nodeHaveInformation(TreeEditorIF editor, PhyloNode node) {
		int nodeId = node.getId();
		String name = editor.getNodeLabel(nodeId, "name");
		if (name != null && !name.isEmpty())
			return true;

		String description = editor.getNodeLabel(nodeId, "Description");
		if (description != null && !description.isEmpty())
			return true;

		String latinName = editor.getNodeLabel(nodeId, "latin name");
		if (latinName != null && !latinName.isEmpty())
			return true;
		
		if (node.getSeq() != null) {
			if (TreeMetadataTools.getMetadataNames(CreateList.of(node.getSeq())).size() > 0) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Restores only bootstrap values, mapped by invariant id rather than node index, so each value
	 * goes back to the same node whatever index it has after the re-root.
	 */
	private static class UndoBootstrapChanges extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final PhyloTree tree;

		private Map<Integer, Integer> stateBefore = null;

		private Map<Integer, Integer> stateAfter = null;

		public UndoBootstrapChanges(PhyloTree tree) {
			super(tree);
			this.tree = tree;
		}

		public void recordStateBefore() {
			this.stateBefore = getCurrentState();
		}

		public void recordStateAfter() {
			this.stateAfter = getCurrentState();
		}

		@Override
		protected void performUndo() throws CannotUndoException {
			setState(stateBefore);
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			setState(stateAfter);
		}

		/**
		 * Visits node indices 0 to count-1; a null bootstrap is stored as null, and two nodes
		 * sharing an invariant id would leave only the later value.
		 */
		private Map<Integer, Integer> getCurrentState() {
			Map<Integer, Integer> state = new HashMap<Integer, Integer>();
			for (int i = 0; i < tree.getNodeCount(); i++) {
				PhyloNode node = tree.getNode(i);
				Integer invariantId = TreeInvariantIdTools.getInvariantId(node);
				Integer bootstrap = PhyloTools.getBootstrapValue(node);
				state.put(invariantId, bootstrap);
			}
			return state;
		}

		private void setState(Map<Integer, Integer> state) {
			// the bootstrap value of every node is set, not only the changed ones
			for (int i = 0; i < tree.getNodeCount(); i++) {
				PhyloNode node = tree.getNode(i);
				Integer invariantId = TreeInvariantIdTools.getInvariantId(node);
				// A node whose invariant id is missing from the map gets null here.
				Integer bootstrap = state.get(invariantId);
				PhyloTools.setBootstrapValue(node, bootstrap);
			}
		}
	}
}
