/*
 * Aligns every non-empty sequence found in the subtree under one selected tree node. The
 * constructor needs exactly one node and disables the action when the subtree holds no sequence.
 * Execution gathers the sequences again through the same recursive walk. It then warns if there
 * are none, or passes them to the alignment facade's action.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Aligns the sequences for nodes in a subtree.
 * 
 * 
 */
public class AlignSubtreeAction extends DefaultClcAction {

    private static final long serialVersionUID = -8720902528869474209L;
    /**
     * Left null when the selection is not a single node; the action is then disabled and never
     * uses it.
     */
    private TreeEditorIF editor;
    private PhyloNode node;

    /**
     * A selection of zero or several nodes disables the action at once, before any field is set.
     */
    public AlignSubtreeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        if (nodes.size() != 1) {
            setEnabled(false);
            return;
        }
        this.editor = editor;
        this.node = nodes.get(0);

        // Check if there are sequences in the subtree
        List<Sequence> subtreeSequences = new ArrayList<Sequence>();
        // Only checks that the subtree holds at least one sequence; the list is thrown away, and
        // execute builds its own.
        collectSequences(node, subtreeSequences);
        if (subtreeSequences.isEmpty()) {
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Align Sequences in Subtree";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "AlignSubtreeAction";
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 22;
    }

    /**
     * Depth-first, pre-order walk: the node's own sequence is added before its children's. For
     * example, a root without a sequence over two leaves that have sequences yields those two leaf
     * sequences in child order. Null and zero-length sequences are skipped.
     */
    private void collectSequences(PhyloNode n, List<Sequence> out) {
        if (n.getSeq() != null && n.getSeq().getLength() != 0) {
            out.add(n.getSeq());
        }
        // Leaves stop the recursion without asking for a child iterator.
        if (n.isLeaf()) {
            return;
        }
        Iterator<PhyloNode> it = n.getChildIterator();
        while (it.hasNext()) {
            PhyloNode child = it.next();
            collectSequences(child, out);
        }
    }

    protected void execute(ActionEvent e) {
        // Collected again at run time rather than kept from the constructor, so the list matches
        // the subtree when the action runs.
        List<Sequence> subtreeSequences = new ArrayList<Sequence>();
        collectSequences(node, subtreeSequences);
        if (subtreeSequences.isEmpty()) {
            ClcMessages
                    .showWarning(editor.getGraphicsEditor().getManager().getCurrentMainFrame(),
                            "There are no sequences stored in the nodes of the subtree rooted at this node",
                            "No sequences to align");
        } else {
            // A single sequence is enough to reach this call; the empty enricher leaves the
            // history entry unchanged.
            AlgoAction action = AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction(
                    (List) subtreeSequences,
                    new HistoryEntryEnricher() {
                        public void enrich(HistoryEntry he) {
                        }
                    });
            action.actionPerformed(e);
        }

    }
}
