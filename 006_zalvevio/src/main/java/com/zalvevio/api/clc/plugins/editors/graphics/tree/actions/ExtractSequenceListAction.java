/*
 * A menu action that builds a new sequence list from the sequences attached to chosen tree nodes.
 * The constructor keeps the tree's name and the node list, and disables the action when the list
 * is empty or no node has a non-empty sequence. When run, it passes a SequenceListBuilderAlgo to
 * AlgoActionTools.executeWithSaveStep. The algo copies each non-empty node sequence through
 * createObject, builds a list named after the tree, sets progress to 1.0 and posts the list to the
 * output handler.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public final class ExtractSequenceListAction extends DefaultClcAction {
	private static final long serialVersionUID = 8411299444563740731L;
	private String name;
	private List<PhyloNode> sequences;

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/sequencelistgraphicalviewer"); //$NON-NLS-1$
	}

	public static class SequenceListBuilderAlgo implements AlgoActionTools.AlgoSpec {
		private List<PhyloNode> sequences;
		private String name;

		SequenceListBuilderAlgo(String name, List<PhyloNode> sequences) {
			this.sequences = sequences;
			this.name = name;
		}

		@Override
		public void execute(final Activity activity, final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
			List<BasicSequence> seqs = new ArrayList<BasicSequence>();
			for (PhyloNode n : sequences) {
				// Nodes with no sequence or with a zero-length sequence are skipped, so the list
				// can be shorter than the selection.
				if (n.getSeq() != null && n.getSeq().getLength() != 0)
					seqs.add((BasicSequence)n.getSeq().createObject());
			}
			// No qualifying sequence means nothing is posted, and so no output object is created.
			if (seqs.isEmpty())
				return;
			SequenceListFactory listFactory = FactoryManager.getInstance().getSequenceListFactory();
			// The list name is the tree name taken at construction plus a suffix, for example tree
			// "T1" gives "T1_subset".
			SequenceList res = listFactory.createSequenceListWith(name+"_subset", seqs.iterator());
			activity.setProgress(1.0);
			handler.postOutputObjects(res, null);
		}
	}

	public ExtractSequenceListAction(PhyloTree tree, List<PhyloNode> sequences) {
		this.sequences = sequences;
		this.name = tree.getName();
		if (sequences.isEmpty()) {
			setEnabled(false);
			return;
		}
		boolean hasSeq = false;
		// This is the same non-empty test the algo uses, so the action is enabled only if at least
		// one node would add a sequence when the action is built.
		for (PhyloNode n : sequences) {
			if (n.getSeq() != null && n.getSeq().getLength() != 0)
				hasSeq = true;
		}
		if (!hasSeq) {
			setEnabled(false);
			return;
		}
	}

	protected void execute(ActionEvent e) throws Exception {
		AlgoActionTools.executeWithSaveStep(getManager(), this, new SequenceListBuilderAlgo(name, sequences));
	}

	@Override
	public String getName() {
		return "Extract Sequence List"; //$NON-NLS-1$
	}
	@Override
	public String getClassKey() {
		return "ExtractSequenceListAction"; //$NON-NLS-1$
	}
	@Override
	public int getPreferredMenuLocation() {
		return 150;
	}
}
