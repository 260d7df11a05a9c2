/*
 * Undoable action that removes the background color assigned to a subtree. It is disabled for leaf
 * nodes and for nodes that have no subtree color. Execution records the current color, clears it,
 * and posts an edit to the tree whose undo puts the recorded color back and whose redo clears it
 * again.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ClearSubtreeBackgroundColorAction extends DefaultClcAction {
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;

	public ClearSubtreeBackgroundColorAction(TreeEditorIF editor, PhyloNode node) {
		this.editor = editor;
		this.node = node;
		if (node.isLeaf() || editor.getSubtreeColor(node) == null)
			setEnabled(false);
	}
	
	@Override
	public String getName() {
		return "Clear Subtree Background Color";
	}
	
	@Override
	public double getVersion() {
		return 1;
	}
	
	@Override
	public String getClassKey() {
		return "ClearSubtreeColorAction";
	}

	protected void execute(ActionEvent actionEvent) {
		// The old color must be read before it is cleared, or the undo edit would only be able to
		// restore null.
		Color oldColor = editor.getSubtreeColor(node);
		editor.setSubtreeColor(node, null);
		// Posting the edit after the change registers it with the tree's undo history.
		editor.getTree().postEdit(new ClearSubtreeColorUndo(editor, node, oldColor));
	}

	/**
	 * Holds the editor, node and previous color so undo and redo can replay the change without
	 * consulting the editor's current state.
	 */
	private static class ClearSubtreeColorUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = -1206517656046605897L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		private final Color oldColor;

		public ClearSubtreeColorUndo(TreeEditorIF editor, PhyloNode node, Color oldColor) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
		}
		
		protected void performUndo() throws CannotUndoException {
			editor.setSubtreeColor(node, oldColor);
		}
		
		protected void performRedo() throws CannotRedoException {
			editor.setSubtreeColor(node, null);
		}
			
	}

}
