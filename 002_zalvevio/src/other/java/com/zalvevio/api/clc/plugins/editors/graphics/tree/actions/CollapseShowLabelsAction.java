/*
 * Sets the collapse state of one selected node that has children to SHOW_LABELS, as a single
 * undoable step. The action is disabled for empty or multiple selections, for leaves, and for
 * nodes already in that state. The undo record reuses CollapseHideLabelsAction's
 * CollapseTreeNodeUndo, which holds both the previous and the new state.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class CollapseShowLabelsAction extends DefaultClcAction {
	private static final long serialVersionUID = -5939797838759675551L;
	private TreeEditorIF editor;
	private PhyloNode node;
	public CollapseShowLabelsAction(TreeEditorIF editor, List<PhyloNode> selection) {
		if (selection.size() != 1) {
			setEnabled(false);
			return;
		}
		this.editor = editor;
		this.node = selection.get(0);
		// A node with no children has nothing to collapse.
		if (node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.SHOW_LABELS) {
			setEnabled(false);
			return;
		}
	}
	@Override
	public String getName() {
		return "Collapse and Show Labels";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public String getClassKey() {
		return "CollapseShowLabelsAction";
	}

	@Override
	protected void execute(ActionEvent e) {
		// Opening the undo block before the change and closing it afterwards groups the state
		// change and its posted edit into one undo step.
		editor.getTree().startUndoBlock("Collapse");
		// The old state is read before it is overwritten, so undo can restore whichever state the
		// node had.
		CollapseState oldstate = editor.getCollapseState(node);
		editor.setCollapseState(node, CollapseState.SHOW_LABELS);
		editor.getTree().postEdit(new CollapseHideLabelsAction.CollapseTreeNodeUndo(editor, node, oldstate, CollapseState.SHOW_LABELS));
		editor.getTree().endUndoBlock();
	}
}
