/*
 * Resets the topology of the tree shown in a tree editor, warning first when the reset would
 * remove nodes that carry information. execute asks a TreeTopologyHandler which nodes a reset
 * would delete. It counts those that SetRootHereAction.nodeHaveInformation reports as informative,
 * selects all of the doomed nodes and shows an OK/Cancel dialog. If the dialog is not cancelled,
 * doResetTree performs the reset inside one undo block and then refreshes dummy sequences and
 * invariant ids on the reset tree.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeTopologyHandler;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Resets the tree topology, asking for confirmation first if nodes with
 * associated information would be deleted.
 */
public class ResetTreeAction extends DefaultClcAction {

    private static final long serialVersionUID = 1L;
    private final TreeEditorIF treeEditor;

    public ResetTreeAction(TreeEditorIF treeEditor) {
        this.treeEditor = treeEditor;
    }

    @Override
    public String getName() {
        return "Reset Tree Topology";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "resetTreeAction";
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 0;
    }

    protected void execute(ActionEvent e) {
        PhyloTree tree = treeEditor.getTree();
        // The set is computed from the tree as it is now, before anything changes; an empty set
        // skips straight to the reset with no dialog.
        Set<PhyloNode> deletedNodes = new TreeTopologyHandler(tree).getDeletedNodesIfResetTree();
        if (deletedNodes.size()>0) {
            List<String> names = new ArrayList<String>();
            // The two tallies are independent: the count covers any kind of information, while
            // names only gets nodes with a sequence whose name is non-empty, so names.size() can
            // be smaller than the count.
            int cntNodesWithNames = 0;
            for (PhyloNode n : deletedNodes) {
                if (SetRootHereAction.nodeHaveInformation(treeEditor, n)) cntNodesWithNames++;
                if (n.getSeq()!=null && n.getSeqName()!=null && !n.getSeqName().isEmpty())
                    names.add(n.getSeqName());
            }
            if (cntNodesWithNames>0) {
                // Every deleted node is selected, not only the informative ones, so after
                // cancelling the user sees the whole set the reset would remove.
                selectTreeNodes(tree, new ArrayList<PhyloNode>(deletedNodes));
                String replacement;
                // With exactly one informative node, the message quotes the first collected name
                // if there is one, otherwise it falls back to a generic wording.
                if (cntNodesWithNames==1) {
                    if (names.size()>0) {
                        replacement = String.format("Resetting the tree will delete the node '%s'. The node have been selected " +
                                "if you want to cancel and ensure nothing important is being deleted.", names.get(0));
                    } else replacement = "Resetting the tree will delete a node with associated information (name, metadata, etc.). " +
                            "The node have been selected if you want to cancel and ensure nothing important is being deleted.";
                } else {
                    // Example: names [A, B] gives toString "[A, B]"; the substring drops the
                    // brackets, so addon becomes " 2 of the them are named: A, B."
                    String addon="";
                    if (names.size()>0) {
                        addon = String.format(" %d of the them are named: %s.",
                                names.size(), names.toString().substring(1, names.toString().length()-1));
                    }
                    replacement = String.format("Resetting the tree will delete %d nodes with associated information (name, metadata, part of a group, etc.).%s " +
                            "The nodes have been selected if you want to cancel and ensure nothing important is being deleted.", 
                            cntNodesWithNames , addon);
                }
                // The text is wrapped in an HTML div of width 300 so the dialog breaks long
                // messages into lines.
                int result = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), 
                        String.format("<html><div width=300>%s</div></html>", 
                        replacement), "Delete nodes", 
                        JOptionPane.OK_CANCEL_OPTION);
                // Only a CANCEL_OPTION result stops here; any other result falls through to
                // doResetTree.
                if (result==JOptionPane.CANCEL_OPTION) return;   
            }
        }
        doResetTree();
    }

    private void doResetTree() {
        PhyloTree tree = treeEditor.getTree();
        TreeTopologyHandler topologyHandler = new TreeTopologyHandler(tree);
        // The undo block covers only topologyHandler.resetTree(); dummy sequences and invariant
        // ids are set after it closes but still before attendEventEnd.
        tree.attendEventStart("reset tree");
        tree.startUndoAndEventBlock("resetting tree");
        topologyHandler.resetTree();
        tree.endUndoAndEventBlock();
        TreeMetadataTools.addDummySequences(tree);
        TreeInvariantIdTools.setInvariantIds(tree);
        tree.attendEventEnd();
    }

    private static void selectTreeNodes(PhyloTree tree, List<PhyloNode> nodes) {
        // Boolean mask indexed by node id, sized by the node count, so each id passed in must be
        // below getNodeCount().
        boolean[] internalSelection = new boolean[tree.getNodeCount()];
        Arrays.fill(internalSelection, false);
        for (PhyloNode node : nodes) {
            internalSelection[node.getId()] = true;
        }
        // Clearing and setting the selection happen inside one event block, so both changes are
        // grouped as one.
        tree.startEventBlock();
        tree.getSelection().clear();
        tree.getSelection().setSelection(internalSelection);
        tree.endEventBlock();
    }

}
