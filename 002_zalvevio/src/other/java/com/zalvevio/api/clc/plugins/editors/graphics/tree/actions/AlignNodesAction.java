/*
 * Menu action that aligns the sequences held by a chosen set of phylogenetic tree nodes. The
 * constructor gathers the non-empty sequences once and enables the action only when at least two
 * were found. On execution it may ask the user to confirm a long run, then hands the gathered list
 * to the alignment facade's known-input action.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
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

public class AlignNodesAction extends DefaultClcAction {
	private static final long serialVersionUID = 4851410028376344386L;
	/**
	 * Filled once in the constructor and never changed afterwards, so execute aligns the nodes as
	 * they were when the action was built.
	 */
	private final List<Sequence> sequences = new ArrayList<Sequence>();

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/alignment");
	}

	/**
	 * Nodes with no sequence or a zero-length sequence are skipped, so three selected nodes of
	 * which one is empty yield two sequences and leave the action enabled.
	 */
	public AlignNodesAction(final List<PhyloNode> nodes) {
		for (final PhyloNode node : nodes) {
			if (node.getSeq() == null || node.getSeq().getLength() == 0)
				continue;
			sequences.add(node.getSeq());
		}
		if (sequences.size() < 2)
			setEnabled(false);
	}

	@Override
	public String getName() {
		return "Align Sequences";
	}

	@Override
	public double getVersion() {
		return 1;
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
		int option = 0;
		// The confirmation dialog appears only when the length reported by SequenceTools for these
		// sequences exceeds 20000.
		if (SequenceTools.getSequenceLength(SequenceType.REGULAR, sequences.toArray()) > 20000) {
			option = JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), "Aligning these sequences may take a long time",
					"Align Sequences", JOptionPane.OK_CANCEL_OPTION);
		}
		// Zero is JOptionPane.OK_OPTION, and it is also the starting value, so short inputs go
		// straight through; Cancel or closing the dialog returns a different value and skips the
		// alignment.
		if (option == 0) {
			// The raw List cast passes the sequence list to the facade's parameter type, and the
			// enricher adds nothing to the history entry.
			var action = AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction((List) sequences, new HistoryEntryEnricher() {
				@Override
				public void enrich(HistoryEntry entry) {
				}
			});
			action.actionPerformed(e);
		}
	}
}
