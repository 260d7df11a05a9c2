/*
 * Builds a new sequence list from the sequences attached to the selected tree nodes and hands it
 * out through the algorithm framework with a save step. The action keeps the tree name and the
 * selection; execute wraps them in SequenceListBuilderAlgo. That algorithm collects each node
 * sequence that is non-null and non-empty, and creates a list named after the tree with a
 * "_subset" suffix. The same test decides enablement, so the action is enabled only if at least
 * one selected node passed it at construction.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.algorithm.AlgoActionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public final class ExtractSequenceListAction extends DefaultClcAction {

	private static final long serialVersionUID = 8411299444563740731L;
	/**
	 * Tree name captured at construction, used as the base of the output list's name.
	 */
	private String name;
	/**
	 * The selection list is held by reference, as passed in.
	 */
	private List<PhyloNode> sequences;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/sequencelistgraphicalviewer");
	}

	public ExtractSequenceListAction(PhyloTree tree, List<PhyloNode> selection) {
		this.sequences = selection;
		name = tree.getName(); 
		if (selection.isEmpty()) {
			setEnabled(false);
			return;
		}
		// One node with a non-empty sequence is enough to enable the action; the loop does not
		// stop early.
		boolean gotSequence = false;
		for (PhyloNode node : selection) {
			if (node.getSeq() != null && node.getSeq().getLength() != 0) {
				gotSequence = true;
			}
		}
		if (!gotSequence) {
			setEnabled(false);
			return;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void execute(ActionEvent e) throws Exception {
		AlgoActionTools.executeWithSaveStep(getManager(), this, new SequenceListBuilderAlgo(name, sequences));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "Extract Sequence List";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClassKey() {
		return "ExtractSequenceListAction";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPreferredMenuLocation() {
		return 150;
	}

	// ====================================================

	// Algorithm specification for building a sequence list

	// ====================================================

	public static class SequenceListBuilderAlgo implements AlgoActionTools.AlgoSpec {

		private List<PhyloNode> sequences;
		private String name;

		SequenceListBuilderAlgo(String name, List<PhyloNode> sequences) {
			this.sequences = sequences;
			this.name = name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void execute(Activity activity, OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
			// Each kept sequence goes through createObject before joining the queue; nodes with no
			// sequence, or a zero-length one, are skipped.
			List<BasicSequence> seqQueue = new ArrayList<BasicSequence>();
			for (PhyloNode node : sequences) {
				if (node.getSeq() != null) {
					if (node.getSeq().getLength() != 0) {
						seqQueue.add((BasicSequence) node.getSeq().createObject());
					}
				}
			}
			// If no sequence qualifies, nothing is posted at all, rather than an empty list.
			if (seqQueue.isEmpty()) {
				return;
			}

			// For a tree named "primates" the new list is named "primates_subset".
			SequenceList list = FactoryManager.getInstance().getSequenceListFactory().createSequenceListWith(name + "_subset", seqQueue.iterator());
			// Progress is set once, only after the list has been built.
			activity.setProgress(1);
			handler.postOutputObjects(list, null);
		}

	}
}
