/*
 * Resets the tree topology shown in the editor, warning first when the reset would delete nodes
 * that carry information. execute asks a TreeTopologyHandler which nodes a reset would delete. It
 * counts those that SetRootHereAction.nodeHaveInformation flags and collects their sequence names.
 * If any flagged node exists, it selects every node to be deleted and shows an OK/Cancel dialog,
 * stopping unless OK is pressed. doResetTree then performs the reset. After that, all collapsed
 * nodes in the editor are expanded.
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
        final PhyloTree tree = treeEditor.getTree();
        TreeTopologyHandler treeTopologyHandler = new TreeTopologyHandler(tree);
        Set<PhyloNode> deletedNodesIfResetTree = treeTopologyHandler.getDeletedNodesIfResetTree();
        // An empty deletion set skips the warning entirely and goes straight to the reset.
        if (deletedNodesIfResetTree.size() > 0) {
            List<String> namedNodes = new ArrayList<String>();
            int deletedNodesWithInformation = 0;
            for (PhyloNode node : deletedNodesIfResetTree) {
                if (SetRootHereAction.nodeHaveInformation(treeEditor, node))
                    deletedNodesWithInformation++;
                // A name is gathered only when the node has a sequence and a non-empty sequence
                // name. This is checked apart from the information test, so named and informative
                // counts can differ.
                if (node.getSeq() != null && node.getSeqName() != null && !node.getSeqName().isEmpty())
                    namedNodes.add(node.getSeqName());
            }
            if (deletedNodesWithInformation > 0) {
                // All nodes that would be deleted are selected, not only the informative ones, so
                // the user can inspect the whole set after cancelling.
                selectTreeNodes(tree, new ArrayList<PhyloNode>(deletedNodesIfResetTree));
                String warnDeleteNodesText;
                // With exactly one informative node, the message names the first collected name if
                // there is one, and otherwise uses a generic wording.
                if (deletedNodesWithInformation == 1) {
                    // One node that is deleted have info
                    if (namedNodes.size() > 0) { // And say which node it is if it is named
                        String nodeName = namedNodes.get(0);
                        warnDeleteNodesText = String.format("Resetting the tree will delete the node '%s'. The node have been selected if you want to cancel and ensure nothing important is being deleted.", nodeName);
                    } else {
                        // .. Or say that a node with information will be deleted
                        warnDeleteNodesText = "Resetting the tree will delete a node with associated information (name, metadata, etc.). The node have been selected if you want to cancel and ensure nothing important is being deleted.";
                    }
                } else {
                    // More than one node is deleted with info
                    String deletingNamedNotesString = "";
                    if (namedNodes.size() > 0) { // Report which of the deleted nodes are named, if any
                        // The list's toString is stripped of its brackets, for example names A and
                        // B turn "[A, B]" into "A, B", joined with a count of 2.
                        deletingNamedNotesString = String.format(" %d of the them are named: %s.", namedNodes.size(), namedNodes.toString().substring(1, namedNodes.toString().length() - 1));
                    }
                    warnDeleteNodesText = String.format("Resetting the tree will delete %d nodes with associated information (name, metadata, part of a group, etc.).%s The nodes have been selected if you want to cancel and ensure nothing important is being deleted.",
                            deletedNodesWithInformation, deletingNamedNotesString);
                }
                // The deleted nodes are now selected, so ask the user what to do:
                int buttonPressed = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), String.format("<html><div width=300>%s</div></html>", warnDeleteNodesText), "Delete nodes",
                        JOptionPane.OK_CANCEL_OPTION);
                // Cancel, and closing the dialog, both return something other than OK_OPTION, so
                // the tree stays unchanged and the selection remains.
                if (buttonPressed != JOptionPane.OK_OPTION) {
                    return;
                }
            }
        }
        // doResetTree builds its own TopologyHandler from the current tree rather than reusing the
        // one used for the deletion check.
        doResetTree();
        treeEditor.unCollapseAll();
    }

    private void doResetTree() {
        final PhyloTree tree = treeEditor.getTree();
        TreeTopologyHandler treeTopologyHandler = new TreeTopologyHandler(tree);
        // The topology reset runs inside the undo-and-event block. The dummy sequences and
        // invariant ids are added after that block closes but before attendEventEnd.
        tree.attendEventStart("reset tree");
        tree.startUndoAndEventBlock("resetting tree");
        treeTopologyHandler.resetTree();
        tree.endUndoAndEventBlock();
        TreeMetadataTools.addDummySequences(tree);
        TreeInvariantIdTools.setInvariantIds(tree);
        tree.attendEventEnd();
    }

    private static void selectTreeNodes(PhyloTree tree, List<PhyloNode> nodes) {
        // The selection flags are indexed by node id, so every id must be below getNodeCount().
        boolean[] selection = new boolean[tree.getNodeCount()];
        Arrays.fill(selection, false);
        for (PhyloNode node : nodes) {
            selection[node.getId()] = true;
        }
        // Clearing and setting the selection share one event block, so they are grouped instead of
        // signalled separately.
        tree.startEventBlock();
        tree.getSelection().clear();
        tree.getSelection().setSelection(selection);
        tree.endEventBlock();
    }

}
