/*
 * Offers a tree-editor action that shows again every hidden node under one selected non-root node,
 * and records the change as a single undoable edit. The constructor decides once whether the
 * action is enabled, by walking the subtree depth-first and looking for any hidden node. execute
 * walks the same subtree and clears each hidden flag. It takes before and after snapshots through
 * the nested undo class, whose undo and redo rewrite every node's hidden flag in that subtree from
 * the matching snapshot.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Action that unhides the nodes of a subtree.
 */
public class UnhideSubtreeAction extends DefaultClcAction {
	private static final long serialVersionUID = 1L;
	private final TreeEditorIF editor;
	private final PhyloNode node;
	/**
	 * Fixed when the action is built, so later changes to the layout model do not change it.
	 */
	private final boolean isEnabled;
	/**
	 * Constructor taking the editor and the selected nodes as input.
	 * @param editor the tree editor
	 * @param nodes the selected nodes
	 */
	public UnhideSubtreeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
		this.editor = editor;
		// Only a selection of exactly one node can enable the action. For zero or several nodes,
		// node stays null, so execute relies on the action having been disabled.
		if (nodes.size() == 1) {
			node = nodes.get(0);
			boolean foundHiddenSubtree = false;
			// The root is excluded, so selecting the root keeps the action disabled even when
			// hidden nodes exist below it.
			if (node != node.getTree().getRoot()) {
				for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
					if (editor.getTreeLayoutModel().getNodeHidden(child)) {
						foundHiddenSubtree = true;
						break;
					}
				}
			}
			isEnabled = foundHiddenSubtree;
		} else {
			node = null;
			isEnabled = false;
		}
	}

	@Override
	public String getName() {
		return "Show Hidden Subtree";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "ShowSubtreeAction";
	}
	
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	public void execute(ActionEvent event) {
		// The block is opened before the snapshot and closed only after postEdit, so the flag
		// changes and the posted edit are grouped under "Unhide Subtree".
		editor.getTree().startUndoAndEventBlock("Unhide Subtree");
		HideSubtreeUndo unhideSubtreeUndo = new HideSubtreeUndo(editor, node);
		// Taken before the loop runs; a snapshot taken after it would make undo restore the
		// already-visible state.
		unhideSubtreeUndo.recordBeforeState();
		for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
			editor.getTreeLayoutModel().setNodeHidden(child, false);
		}
		unhideSubtreeUndo.recordAfterState();
		editor.getTree().postEdit(unhideSubtreeUndo);
		editor.getTree().endUndoAndEventBlock();
	}
	
	static class HideSubtreeUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 6412776318483024941L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		/**
		 * Both snapshots are null until the record methods are called, so both must be recorded
		 * before the edit is posted.
		 */
		private Set<PhyloNode> beforeState;
		private Set<PhyloNode> afterState;
		public HideSubtreeUndo(TreeEditorIF editor, PhyloNode node) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
		}
		
		public void recordBeforeState() {
			beforeState = getState();
		}
		public void recordAfterState() {
			afterState = getState();
		}
		
		/**
		 * Collects the hidden nodes found in a depth-first walk from node; for a subtree A, B, C
		 * where only B is hidden, the result is {B}.
		 */
		private Set<PhyloNode> getState() {
			Set<PhyloNode> hiddenNodes = new HashSet<PhyloNode>();
			for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
				if (editor.getTreeLayoutModel().getNodeHidden(child)) {
					hiddenNodes.add(child);
				}
			}
			return hiddenNodes;
		}
		/**
		 * Every node in the subtree is set explicitly, so nodes absent from the set become
		 * visible; setState({B}) hides B and shows A and C.
		 */
		private void setState(Set<PhyloNode> hiddenNodes) {
			for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
				editor.getTreeLayoutModel().setNodeHidden(child, hiddenNodes.contains(child));
			}
		}
		
		@Override
		protected void performUndo() throws CannotUndoException {
			setState(beforeState);
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			setState(afterState);
		}
	}
}
