/*
 * Removes the line color set on a subtree in the tree editor, with undo support. The constructor
 * disables the action for leaves and for subtrees without a line color. Execution saves the
 * current line color, sets it to null and posts an undoable edit. Undo restores the saved color,
 * and redo clears it again.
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

/**
 * Clears the color of the lines of a subtree of a phylogenetic tree.
 * 
 * 
 */
public class ClearSubtreeLineColorAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private final TreeEditorIF editor;
    private final PhyloNode node;

    /**
     * Enabled only for an inner node whose subtree currently has a line color.
     */
    public ClearSubtreeLineColorAction(TreeEditorIF editor, PhyloNode node) {
        this.editor = editor;
        this.node = node;
        if (node.isLeaf() || editor.getSubtreeLineColor(node) == null) {
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Clear Subtree Line Color";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "ClearSubtreeLineColorAction";
    }

    protected void execute(ActionEvent e) {
        // Read before clearing, since the undo edit needs the previous color to restore it.
        Color oldColor = editor.getSubtreeLineColor(node);
        editor.setSubtreeLineColor(node, null);
        // Posted after the editor has been changed, so the first undo returns the state from
        // before this action.
        editor.getTree().postEdit(new ClearSubtreeLineColorUndo(editor, node, oldColor));
    }

    /**
     * Keeps the editor, the node and the old line color. Undo sets the saved color back and redo
     * sets null, so the two steps can repeat in turn.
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
