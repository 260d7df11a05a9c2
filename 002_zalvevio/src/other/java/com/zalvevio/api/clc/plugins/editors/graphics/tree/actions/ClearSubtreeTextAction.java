/*
 * Undoable action that removes the label text and its color from a subtree through the editor's
 * node layout model. Enablement depends only on the subtree text color: a leaf, or a node whose
 * text color is null, disables the action. Execution saves both the color and the text, clears
 * both, and posts a single edit that restores or clears them together.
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

public class ClearSubtreeTextAction extends DefaultClcAction {
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;

	public ClearSubtreeTextAction(TreeEditorIF editor, PhyloNode node) {
		this.editor = editor;
		this.node = node;
		// Only the text color is checked, so a node with subtree text but no text color leaves the
		// action disabled.
		if (node.isLeaf() || editor.getNodeLayoutModel().getSubtreeTextColor(node) == null)
			setEnabled(false);
	}

	@Override
	public String getName() {
		return "Clear Subtree Label";
	}

	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "ClearSubtreeTextAction";
	}

	protected void execute(ActionEvent actionEvent) {
		// Each value is read just before it is cleared, so the saved color and text are the ones
		// in effect when the action runs.
		Color oldColor = editor.getNodeLayoutModel().getSubtreeTextColor(node);
		editor.getNodeLayoutModel().setSubtreeTextColor(node, null);
		String oldTxt = editor.getNodeLayoutModel().getSubtreeText(node);
		editor.getNodeLayoutModel().setSubtreeText(node, null);
		// One edit covers both changes, so a single undo brings back the color and the text
		// together.
		editor.getTree().postEdit(new ClearSubtreeTextUndo(editor, node, oldColor, oldTxt));
	}

	private static class ClearSubtreeTextUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 8656523854043426075L;
		private TreeEditorIF editor;
		private PhyloNode node;
		private Color oldColor;
		private String oldTxt;

		public ClearSubtreeTextUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, String oldTxt) {
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
			this.oldTxt = oldTxt;
		}

		/**
		 * Color is restored before text, mirroring the order in which execute cleared them.
		 */
		protected void performUndo() throws CannotUndoException {
			editor.getNodeLayoutModel().setSubtreeTextColor(node, oldColor);
			editor.getNodeLayoutModel().setSubtreeText(node, oldTxt);
		}

		protected void performRedo() throws CannotRedoException {
			editor.getNodeLayoutModel().setSubtreeTextColor(node, null);
			editor.getNodeLayoutModel().setSubtreeText(node, null);
		}

	}

}
