/*
 * Hides one selected node in the tree editor's layout, with undo support. The action is enabled
 * only when exactly one node is given and it is not the tree root. Otherwise node stays null.
 * execute clears the selection, marks the node hidden in the layout model and posts a
 * HideNodeUndo, all inside one undo block, so a single undo reverses them together. HideNodeUndo
 * sets the hidden flag of that same node back to false on undo and to true on redo.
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
	
	public HideNodeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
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

	protected void execute(ActionEvent e) {
		editor.getTree().startUndoBlock("Hide Node");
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

		protected void performUndo() throws CannotUndoException {
			editor.getTreeLayoutModel().setNodeHidden(node, false);
		}

		protected void performRedo() throws CannotRedoException {
			editor.getTreeLayoutModel().setNodeHidden(node, true);
		}
		
	}
}
