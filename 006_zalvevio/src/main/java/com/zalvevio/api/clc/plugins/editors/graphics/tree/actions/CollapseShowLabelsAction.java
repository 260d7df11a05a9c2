/*
 * Collapses one selected inner tree node into the show-labels state, with undo. It follows the
 * same steps as the hide-labels action: checks in the constructor, then the state change and its
 * edit inside an undo block. It reuses that action's nested undo class.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Collapses the selected node showing labels.
 * 
 * 
 */
public class CollapseShowLabelsAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private TreeEditorIF editor;
    private PhyloNode node;

    /**
     * Disabled unless exactly one node is selected that has children and does not already show
     * labels while collapsed.
     */
    public CollapseShowLabelsAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        if (nodes.size() != 1) {
            setEnabled(false);
            return;
        }
        this.editor = editor;
        this.node = nodes.get(0);
        if (node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.SHOW_LABELS) {
            setEnabled(false);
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

    protected void execute(ActionEvent e) {
        editor.getTree().startUndoBlock("Collapse");
        // The current state is saved first, so undo can restore it whatever it was before.
        CollapseState collapseState = editor.getCollapseState(node);
        editor.setCollapseState(node, CollapseState.SHOW_LABELS);
        // The edit is given the target state as well, so redo sets SHOW_LABELS again.
        editor.getTree().postEdit(
                new CollapseHideLabelsAction.CollapseTreeNodeUndo(editor, node, collapseState,
                        CollapseState.SHOW_LABELS));
        editor.getTree().endUndoBlock();
    }
}
