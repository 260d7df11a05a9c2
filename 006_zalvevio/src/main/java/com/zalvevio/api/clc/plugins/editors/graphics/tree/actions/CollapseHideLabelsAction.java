/*
 * Collapses one selected inner tree node into the hide-labels state, with undo. The constructor
 * disables the action unless exactly one node with children is selected that is not already in
 * that state. Execution saves the old state, sets the new one and posts an edit inside an undo
 * block. The nested undo class holds both states and is reused by the show-labels collapse action.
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

/**
 * Collapse the selected node.
 * 
 * 
 */
public class CollapseHideLabelsAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private TreeEditorIF editor;
    private PhyloNode node;

    /**
     * Any selection other than one node disables the action and leaves the fields null.
     */
    public CollapseHideLabelsAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        if (nodes.size() != 1) {
            setEnabled(false);
            return;
        }
        this.editor = editor;
        this.node = nodes.get(0);
        // Leaves have nothing to collapse, and a node already hiding labels would not change, so
        // both cases disable the action.
        if (node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.HIDE_LABELS) {
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Collapse and Hide Labels";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "CollapseHideLabelsAction";
    }

    protected void execute(ActionEvent e) {
        // The block groups the state change and its edit under the name "Collapse" and is closed
        // again at the end of this method.
        editor.getTree().startUndoBlock("Collapse");
        // The previous state is saved before it is overwritten, so undo can return to it, whatever
        // collapse state it was.
        CollapseState oldCollapseState = editor.getCollapseState(node);
        editor.setCollapseState(node, CollapseState.HIDE_LABELS);
        editor.getTree().postEdit(
                new CollapseTreeNodeUndo(editor, node, oldCollapseState, CollapseState.HIDE_LABELS));
        editor.getTree().endUndoBlock();
    }

    /**
     * Package-private so the show-labels action can post the same kind of edit. It stores both the
     * old and the new state, so undo and redo each set one fixed value and work for either target
     * state.
     */
    static class CollapseTreeNodeUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = 6412776318483024941L;
        private final TreeEditorIF editor;
        private final PhyloNode node;
        private final CollapseState oldCollapseState;
        private final CollapseState newCollapseState;

        public CollapseTreeNodeUndo(TreeEditorIF editor, PhyloNode node, CollapseState oldCollapseState,
                CollapseState newCollapseState) {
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
