/*
 * Hides a selected non-root node together with the nodes below it, as one undoable step. Execute
 * records layout state around the change through UnhideSubtreeAction's HideSubtreeUndo, built on
 * the node's parent. For that reason, recordBeforeState must run before any node is hidden, and
 * recordAfterState only after all of them are.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;

import java.awt.event.ActionEvent;
import java.util.List;

public class HideSubtreeAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	private final TreeEditorIF editor;

	private final PhyloNode node;

	public HideSubtreeAction(TreeEditorIF editor, List<PhyloNode> selection) {
		this.editor = editor;
		if (selection.size() == 1) {
			this.node = selection.get(0);
			setEnabled(node != node.getTree().getRoot());
		} else {
			this.node = null;
			setEnabled(false);
		}
	}

	@Override
	public String getName() {
		return "Hide Subtree";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "HideSubtreeAction";
	}

	@Override
	protected void execute(ActionEvent e) {
		editor.getTree().startUndoBlock("Hide Subtree");
		editor.getTree().getSelection().clear();
		PhyloNode parent = node.getParent();
		UnhideSubtreeAction.HideSubtreeUndo undo = new UnhideSubtreeAction.HideSubtreeUndo(editor, parent);
		undo.recordBeforeState();
		// Each node yielded by a depth-first walk from the selected node is marked hidden.
		for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
			editor.getTreeLayoutModel().setNodeHidden(n, true);
		}
		// The parent is hidden too when it has exactly two children; a parent with three or more
		// children stays visible.
		if (parent.getChildCount() == 2) {
			editor.getTreeLayoutModel().setNodeHidden(parent, true);
		}
		undo.recordAfterState();
		editor.getTree().postEdit(undo);
		editor.getTree().endUndoBlock();
	}
}
