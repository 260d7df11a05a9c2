/*
 * Undoable action that collapses one selected tree node into the HIDE_LABELS state. It is disabled
 * unless exactly one node is selected, that node has children, and it is not already in
 * HIDE_LABELS. Execution changes the state inside an undo block named "Collapse" and posts an edit
 * recording both the previous and the new state.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CollapseHideLabelsAction extends DefaultClcAction {
	private static final long serialVersionUID = -5939797838759675551L;
	private TreeEditorIF editor;
	private PhyloNode node;

	/**
	 * With a selection of any size other than one, editor and node remain null and the action is
	 * disabled.
	 */
	public CollapseHideLabelsAction(TreeEditorIF editor, List<PhyloNode> selectedNodes) {
		if (selectedNodes.size() != 1) {
			setEnabled(false);
			return;
		}
		this.editor = editor;
		this.node = selectedNodes.get(0);
		// A childless node has nothing to collapse, and a node already in HIDE_LABELS would gain
		// nothing, so both cases disable the action.
		if (node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.HIDE_LABELS)
			setEnabled(false);
	}

	@Override
	public String getName() {
		return "Collapse and Hide Labels";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "CollapseHideLabelsAction";
	}

	protected void execute(ActionEvent actionEvent) {
		// The undo block wraps the state change and its edit so that they are grouped under the
		// "Collapse" name; endUndoBlock must follow the postEdit call to close it.
		editor.getTree().startUndoBlock("Collapse");
		// Read before setCollapseState overwrites it, so undo can return the node to whichever
		// state it had, such as an expanded node going back to expanded.
		CollapseState oldState = editor.getCollapseState(node);
		editor.setCollapseState(node, CollapseState.HIDE_LABELS);
		editor.getTree().postEdit(
				new CollapseTreeNodeUndo(editor, node, oldState, CollapseState.HIDE_LABELS));
		editor.getTree().endUndoBlock();
	}

	/**
	 * Package-visible and generic over both states, so it can record a change between any two
	 * collapse states, not only into HIDE_LABELS.
	 */
	static class CollapseTreeNodeUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 6412776318483024941L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		private final CollapseState oldCollapseState;
		private final CollapseState newCollapseState;

		public CollapseTreeNodeUndo(TreeEditorIF editor, PhyloNode node,
				CollapseState oldCollapseState, CollapseState newCollapseState) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldCollapseState = oldCollapseState;
			this.newCollapseState = newCollapseState;
		}
		
		protected void performUndo() throws CannotUndoException {
			editor.setCollapseState(node, oldCollapseState);
		}
		
		protected void performRedo() throws CannotRedoException {
			editor.setCollapseState(node, newCollapseState);
		}
			
	}

}
