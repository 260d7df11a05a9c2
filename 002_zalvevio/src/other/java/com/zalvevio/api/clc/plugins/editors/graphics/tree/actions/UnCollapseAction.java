/*
 * Expands one collapsed inner tree node by setting its collapse state to NOT_COLLAPSED inside an
 * undo block. The undo edit records the prior state, so undoing brings back the exact earlier kind
 * of collapse.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class UnCollapseAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private TreeEditorIF editor;
    private PhyloNode node;

    public UnCollapseAction(TreeEditorIF editor, List<PhyloNode> nodes) {
	// With zero or several selected nodes the constructor returns early, leaving editor and node
	// null; the disabled action does not run execute.
	if (nodes.size() != 1) {
	    setEnabled(false);
	    return;
	}
	this.editor = editor;
	this.node = nodes.get(0);

	// disable if it is a leaf or not collapsed
	if (node.getChildCount() == 0 || editor.getCollapseState(node) == CollapseState.NOT_COLLAPSED) {
	    setEnabled(false);
	}
    }

    @Override
    public String getName() {
	return "Uncollapse";
    }

    @Override
    public double getVersion() {
	return 1.0;
    }

    @Override
    public String getClassKey() {
	return "UnCollapseAction";
    }

    @Override
    protected void execute(ActionEvent e) {
	editor.getTree().startUndoBlock("Uncollapse");

	// The state is read before it is changed so the undo edit can restore whatever collapse state
	// the node had, not just a default collapsed one.
	CollapseState prev = editor.getCollapseState(node);
	editor.setCollapseState(node, CollapseState.NOT_COLLAPSED);

	editor.getTree().postEdit(new CollapseHideLabelsAction.CollapseTreeNodeUndo(editor, node, prev, CollapseState.NOT_COLLAPSED));
	editor.getTree().endUndoBlock();
    }
}
