/*
 * Moves the root of a tree shown in a tree editor to a chosen internal node, with a permission
 * check, an optional confirmation, undo for bootstrap values and a history entry. execute asks for
 * TREE_MOVE_ROOT and then calls doMoveRoot. When the old root carries information, doMoveRoot
 * first runs setRoot on a copy of the tree to learn whether the old root would disappear. The real
 * move is wrapped in an UndoBootstrapChanges edit holding before and after snapshots of the
 * bootstrap values. Subclasses change only setRoot.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Moves the root of the tree to the selected node, with undo support for
 * the bootstrap values.
 */
public class SetRootHereAction extends DefaultClcAction {

    private static final long serialVersionUID = -7266741451297055966L;

    /**
     * Both fields stay null when the constructor gets an empty list; the action is disabled in
     * that case.
     */
    protected TreeEditorIF editor;
    protected PhyloNode node;

    public SetRootHereAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        if (nodes.size() < 1) {
            setEnabled(false);
        } else {
            this.editor = editor;
            // Only the first node of the list is used.
            node = nodes.get(0);
            // The current root (no parent) and leaves (no children) disable the action.
            if (node.getParent() == null || node.getChildCount() == 0) {
                setEnabled(false);
            }
        }
    }

    @Override
    public String getName() {
        return "Set Root At This Node";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "setRootHereAction";
    }

    protected void execute(ActionEvent e) {
        PhyloTree tree = editor.getTree();

        if (!PermissionToolsUi.seekPermission(tree, Permissions.TREE_MOVE_ROOT, tree, manager.getCurrentMainFrame())) {
            return;
        }
        doMoveRoot();
    }
    
    /**
     * Called with withHistory false on the trial copy and true on the real tree.
     */
    protected void setRoot(PhyloNode node, boolean withHistory){
        PhyloTools.setRootHere(node, withHistory);
    }

    private void doMoveRoot() {
        PhyloTree tree = editor.getTree();
        PhyloNode oldRoot = tree.getRoot();
        if (nodeHaveInformation(editor, oldRoot)) {
            // Try the move on a copy to see whether the old root would be removed
            PhyloTree conveturedTree = (PhyloTree)tree.createObject();
            PhyloNode convertedNode = conveturedTree.getNode(node.getId());
            PhyloNode convertedOldRoot = conveturedTree.getRoot();
            setRoot(convertedNode, false);
            // A prompt is needed if the old root would be left with a single child, or if it would
            // be an internal, non-orphan node with a zero branch length.
            boolean doPrompt = convertedOldRoot.getChildCount()==1 || (convertedOldRoot.getBranchLength()==0 && !convertedOldRoot.isOrphan() && !convertedOldRoot.isLeaf());
            if (doPrompt) {
                int result = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), 
                        "<html><div width=300>Changing the root will delete the old root. But the old root have associated "
                        + "information (name, metadata, part of a group, etc.)</div></html>",
                        "Delete Old Root", JOptionPane.OK_CANCEL_OPTION);
                if (result==JOptionPane.CANCEL_OPTION) return;
            }
        }
        tree.attendEventStart(getName());
        // The before snapshot must be taken before setRoot changes any bootstrap values, and the
        // after snapshot only once the move is done.
        UndoBootstrapChanges edit = new UndoBootstrapChanges(tree);
        edit.recordStateBefore();
        tree.postEdit(edit);
        setRoot(node, true);
        edit.recordStateAfter();
        tree.addHistory(new HistoryEntry(getName(), getManager()));
        tree.attendEventEnd();
    }
    
    /**
     * Returns true if the node has a non-empty "name", "Description" or "latin name" label, or if
     * its sequence has any metadata names. ResetTreeAction uses it too.
     */
    static boolean nodeHaveInformation(TreeEditorIF treeEditor, PhyloNode node) {
        int nodeId = node.getId();
        String nodeName = treeEditor.getNodeLabel(nodeId, "name");
        if (nodeName!=null && !nodeName.isEmpty()) return true;
        String description = treeEditor.getNodeLabel(nodeId, "Description");
        if (description!=null && !description.isEmpty()) return true;
        String taxon = treeEditor.getNodeLabel(nodeId, "latin name");
        if (taxon!=null && !taxon.isEmpty()) return true;
        if (node.getSeq()!=null && TreeMetadataTools.getMetadataNames(CreateList.of(node.getSeq())).size()>0) return true;
        return false;
    }
    
    /**
     * Undoable edit that restores only bootstrap values, from the two maps recorded around the
     * root move.
     */
    private static class UndoBootstrapChanges extends ClcUndoableEdit	{

		private static final long serialVersionUID = 1L;
		private final PhyloTree tree;
		private Map<Integer, Integer> stateBefore = null;
        private Map<Integer, Integer> stateAfter = null;

		public UndoBootstrapChanges(PhyloTree tree) {
			super(tree);
			this.tree = tree;
		}

		public void recordStateBefore() {
		    stateBefore = getCurrentState();
		}

		public void recordStateAfter() {
            stateAfter = getCurrentState();
        }

		protected void performUndo() throws CannotUndoException {
			setState(stateBefore);
		}

		protected void performRedo() throws CannotRedoException {
			setState(stateAfter);
		}
		
        /**
         * The map is keyed by invariant id rather than by the loop index, so restoring matches
         * nodes by invariant id.
         */
        private Map<Integer, Integer> getCurrentState() {
            Map<Integer, Integer> map = new HashMap<>();
        	for (int i=0;i<tree.getNodeCount();i++) {
				PhyloNode node = tree.getNode(i);
				map.put(TreeInvariantIdTools.getInvariantId(node), PhyloTools.getBootstrapValue(node));
			}
			return map;
		}

        private void setState(Map<Integer, Integer> map) {
            for (int i=0;i<tree.getNodeCount();i++) {
                PhyloNode node = tree.getNode(i);
                // A node whose invariant id is missing from the map gets a null bootstrap value.
                PhyloTools.setBootstrapValue(node, map.get(TreeInvariantIdTools.getInvariantId(node)));
            }
        }
	}

}
