/*
 * Hides one selected non-root node in the tree layout, as an undoable step. The constructor
 * enables the action only for a single selected node that is not the tree root. Execute clears the
 * tree selection, marks the node hidden in the layout model and posts a HideNodeUndo, all within
 * one undo block. HideNodeUndo sets the layout's hidden flag to false on undo and back to true on
 * redo.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class HideNodeAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	private final TreeEditorIF editor;

	private final PhyloNode node;

	public HideNodeAction(TreeEditorIF editor, List<PhyloNode> selection) {
		this.editor = editor;
		if (selection.size() == 1) {
			this.node = selection.get(0);
			// The root cannot be hidden, so selecting it leaves the action disabled.
			setEnabled(node != node.getTree().getRoot());
		} else {
			this.node = null;
			setEnabled(false);
		}
	}

	@Override
	public String getName() {
		return "Hide Node";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "HideNodeAction";
	}

	@Override
	protected void execute(ActionEvent e) {
		editor.getTree().startUndoBlock("Hide Node");
		// The selection is cleared before hiding, so the hidden node is not left selected.
		editor.getTree().getSelection().clear();
		editor.getTreeLayoutModel().setNodeHidden(node, true);
		editor.getTree().postEdit(new HideNodeUndo(editor, node));
		editor.getTree().endUndoBlock();
	}

	static class HideNodeUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 6412776318483024941L;
		private final TreeEditorIF editor;
		private final PhyloNode node;

		public HideNodeUndo(TreeEditorIF editor, PhyloNode node) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
		}

		@Override
		protected void performUndo() throws CannotUndoException {
			editor.getTreeLayoutModel().setNodeHidden(node, false);
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			editor.getTreeLayoutModel().setNodeHidden(node, true);
		}
	}
}
