/*
 * Hides the selected node and every node beneath it in the editor's layout, undoable as one step.
 * Enablement follows the same rule as hiding a single node: exactly one node, and not the root.
 * The undo object is UnhideSubtreeAction.HideSubtreeUndo, anchored at the node's parent. It
 * records the layout state before and after the change, and is posted inside one undo block.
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
	
	public HideSubtreeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
		this.editor = editor;
		if (nodes.size() == 1) {
			node = nodes.get(0);
			setEnabled(node != node.getTree().getRoot());
		}
		else {
			node = null;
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

	protected void execute(ActionEvent e) {
		editor.getTree().startUndoBlock("Hide Subtree");
		editor.getTree().getSelection().clear();
		PhyloNode parent = node.getParent();
		UnhideSubtreeAction.HideSubtreeUndo hideSubtreeUndo = new UnhideSubtreeAction.HideSubtreeUndo(editor, parent);
		// The before state must be captured before any setNodeHidden call below, or the undo would
		// restore the already-hidden layout.
		hideSubtreeUndo.recordBeforeState();
		for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
			editor.getTreeLayoutModel().setNodeHidden(child, true);
		}
		// For example, a parent with children A and B: hiding A's subtree leaves only B visible,
		// so the parent is hidden as well.
		if (parent.getChildCount() == 2) {
			// The parent no longer exists
			editor.getTreeLayoutModel().setNodeHidden(parent, true);
		}
		hideSubtreeUndo.recordAfterState();
		editor.getTree().postEdit(hideSubtreeUndo);
		editor.getTree().endUndoBlock();
	}
}
