/*
 * Offers an "Align Sequences" menu action over a list of tree nodes. The constructor keeps the
 * non-empty sequences of those nodes and turns the action off when fewer than two remain. On
 * execution it warns about run time for large input, and if the user accepts it hands the kept
 * sequences to the alignment facade's action.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Align sequences associated with nodes.
 * 
 * 
 */
public class AlignNodesAction extends DefaultClcAction {

    private static final long serialVersionUID = 4851410028376344386L;
    /**
     * Filled only by the constructor, in the order the nodes were given; nodes with no sequence or
     * a zero-length one are skipped.
     */
    private final List<Sequence> sequences = new ArrayList<Sequence>();

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editors/alignment");
    }

    public AlignNodesAction(List<PhyloNode> nodes) {
        for (PhyloNode n : nodes) {
            if (n.getSeq() != null && n.getSeq().getLength() != 0) {
                sequences.add(n.getSeq());
            }
        }
        // At least two sequences are needed to enable the action; for example, three nodes of
        // which one has an empty sequence still give two and leave it enabled.
        if (sequences.size() < 2) {
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Align Sequences";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "AlignNodesAction";
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    protected void execute(ActionEvent e) {
        // The combined length comes from SequenceTools for regular sequences, and it decides
        // whether the user is warned.
        long ttlSeqLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, sequences.toArray());
        // Starts at 0, the value JOptionPane uses for OK, so input under the limit runs without a
        // prompt.
        int answer = 0;
        // For example, three sequences of 8000 residues total 24000, above 20000, so the confirm
        // dialog is shown.
        if (ttlSeqLength > 20000L) {
            answer = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(),
                    "Aligning these sequences may take a long time", "Align Sequences", JOptionPane.OK_CANCEL_OPTION);
        }

        // Runs only on OK; Cancel or closing the dialog gives a non-zero answer and nothing is
        // aligned.
        if (answer == 0) {
            // The enricher has an empty body, so it adds nothing to the alignment's history entry.
            AlgoAction action = AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction((List) sequences,
                    new HistoryEntryEnricher() {

                        public void enrich(HistoryEntry he) {
                        }

                    });
            action.actionPerformed(e);
        }
    }
}
