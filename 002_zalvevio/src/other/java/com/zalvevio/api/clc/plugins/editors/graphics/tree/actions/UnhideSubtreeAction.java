/*
 * Makes every node in the depth-first traversal from one selected node visible again, as one
 * undoable step. The constructor decides once whether any node in that traversal is hidden.
 * Execute snapshots the set of hidden nodes before and after unhiding. The edit then replays one
 * snapshot or the other over the same traversal.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UnhideSubtreeAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;
    private final TreeEditorIF editor;
    private final PhyloNode node;
    /**
     * Fixed at construction; the isEnabled override returns it, so enablement does not follow
     * later changes to hidden state.
     */
    private final boolean isEnabled;

    public UnhideSubtreeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
	this.editor = editor;
	if (nodes.size() == 1) {
	    node = nodes.get(0);
	    boolean en = false;
	    // The root is never offered; for other nodes the search stops at the first hidden node
	    // found, so one hidden descendant is enough to enable the action.
	    if (node != node.getTree().getRoot()) {
		for (PhyloNode next : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
		    if (editor.getTreeLayoutModel().getNodeHidden(next)) {
			en = true;
			break;
		    }
		}
	    }
	    isEnabled = en;
	}
	else {
	    node = null;
	    isEnabled = false;
	}
    }

    @Override
    public String getName() {
	return "Show Hidden Subtree";
    }

    @Override
    public double getVersion() {
	return 1.0;
    }

    @Override
    public String getClassKey() {
	return "ShowSubtreeAction";
    }

    @Override
    public boolean isEnabled() {
	return isEnabled;
    }

    @Override
    public void execute(ActionEvent e) {
	editor.getTree().startUndoAndEventBlock("Unhide Subtree");
	HideSubtreeUndo undoEdit = new HideSubtreeUndo(editor, node);
	// The before snapshot must be taken before any node is unhidden, and the after snapshot after
	// the loop but before posting, or undo and redo would replay the wrong sets.
	undoEdit.recordBeforeState();
	Iterator<PhyloNode> iter = PhyloTools.depthFirstIterator(node);
        for (PhyloNode next : IteratorTools.foreach(iter)) {
            editor.getTreeLayoutModel().setNodeHidden(next, false);
        }
        undoEdit.recordAfterState();
        editor.getTree().postEdit(undoEdit);
	editor.getTree().endUndoAndEventBlock();
    }

    /**
     * Records which nodes under one node are hidden as sets; both recordBeforeState and
     * recordAfterState must be called before undo or redo, since setState reads its set for every
     * node.
     */
    static class HideSubtreeUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = 6412776318483024941L;
        private final TreeEditorIF editor;
        private final PhyloNode node;
        private Set<PhyloNode> beforeState;
        private Set<PhyloNode> afterState;

        public HideSubtreeUndo(TreeEditorIF editor, PhyloNode node) {
	    super(editor.getTree());
	    this.editor = editor;
	    this.node = node;
	}

        public void recordBeforeState() {
	    beforeState = getState();
	}

        public void recordAfterState() {
	    afterState = getState();
	}

        /**
         * Returns a fresh set of the nodes in the traversal from node that are hidden at the time
         * of the call; an empty set means none are hidden.
         */
        private Set<PhyloNode> getState() {
	    Set<PhyloNode> hidden = new HashSet<PhyloNode>();
	    for (PhyloNode next : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
		try {
		    if (editor.getTreeLayoutModel().getNodeHidden(next)) {
			hidden.add(next);
		    }
		} catch (CannotUndoException e) {
		    throw e;
		}
	    }
	    return hidden;
	}

        /**
         * Sets each traversed node hidden exactly when it is in the set, so nodes outside the
         * snapshot become visible rather than keeping their current state.
         */
        private void setState(Set<PhyloNode> state) {
	    for (PhyloNode next : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
		editor.getTreeLayoutModel().setNodeHidden(next, state.contains(next));
	    }
	}

        @Override
        protected void performUndo() throws CannotUndoException {
	    setState(beforeState);
	}

        @Override
        protected void performRedo() throws CannotRedoException {
	    setState(afterState);
	}
    }
}
