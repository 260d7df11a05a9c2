/*
 * Undoable action that removes the line color assigned to a subtree. A leaf node, or a node with
 * no subtree line color, disables it. Executing stores the present line color, sets it to null,
 * and posts an edit whose undo restores the stored color and whose redo sets it to null again.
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

public class ClearSubtreeLineColorAction extends DefaultClcAction {
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;

	public ClearSubtreeLineColorAction(TreeEditorIF editor, PhyloNode node) {
		this.editor = editor;
		this.node = node;
		if (node.isLeaf() || editor.getSubtreeLineColor(node) == null)
			setEnabled(false);
	}

	@Override
	public String getName() {
		return "Clear Subtree Line Color";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "ClearSubtreeLineColorAction";
	}

	protected void execute(ActionEvent actionEvent) {
		// Captured first because setSubtreeLineColor on the next line discards it.
		Color oldColor = editor.getSubtreeLineColor(node);
		editor.setSubtreeLineColor(node, null);
		editor.getTree().postEdit(new ClearSubtreeLineColorUndo(editor, node, oldColor));
	}

	/**
	 * Undo writes back the captured color, while redo always writes null, matching what execute
	 * did.
	 */
	private static class ClearSubtreeLineColorUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 8656523854043426075L;
		private TreeEditorIF editor;
		private PhyloNode node;
		private Color oldColor;

		public ClearSubtreeLineColorUndo(TreeEditorIF editor, PhyloNode node, Color oldColor) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
		}
		
		protected void performUndo() throws CannotUndoException {
			editor.setSubtreeLineColor(node, oldColor);
		}
		
		protected void performRedo() throws CannotRedoException {
			editor.setSubtreeLineColor(node, null);
		}
			
	}
}
