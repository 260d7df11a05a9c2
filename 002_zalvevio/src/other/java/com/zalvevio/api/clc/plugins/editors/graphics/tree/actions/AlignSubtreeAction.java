/*
 * Menu action that aligns every sequence stored in the subtree below a single selected tree node.
 * The constructor checks that exactly one node is selected and that its subtree holds at least one
 * non-empty sequence, disabling the action otherwise. Execution walks the subtree again, warns if
 * nothing is found, and otherwise passes the collected sequences to the alignment facade.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlignSubtreeAction extends DefaultClcAction {
	private static final long serialVersionUID = -8720902528869474209L;
	private TreeEditorIF editor;
	private PhyloNode node;

	/**
	 * When the selection size is not one, the editor and node fields stay null and the action is
	 * disabled, so execute is not expected to run in that state.
	 */
	public AlignSubtreeAction(TreeEditorIF editor, List<PhyloNode> nodes) {
		if (nodes.size() != 1) {
			setEnabled(false);
			return;
		}
		this.editor = editor;
		node = nodes.get(0);
		List<Sequence> seqs = new ArrayList<Sequence>();
		collectSequences(node, seqs);
		// Unlike AlignNodesAction, a single sequence is enough to keep this action enabled.
		if (seqs.isEmpty())
			setEnabled(false);
	}

	@Override
	public String getName() {
		return "Align Sequences in Subtree";
	}

	@Override
	public double getVersion() {
		return 1;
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
	 * Depth-first walk that adds a node's own sequence before those of its children, so the list
	 * follows the subtree in pre-order; null and zero-length sequences are skipped.
	 */
	private void collectSequences(PhyloNode node, List<Sequence> seqs) {
		if (node.getSeq() != null && node.getSeq().getLength() != 0)
			seqs.add(node.getSeq());
		if (node.isLeaf())
			return;
		for (Iterator i = node.getChildIterator(); i.hasNext();)
			collectSequences((PhyloNode) i.next(), seqs);
	}

	/**
	 * The sequences are collected again here rather than reused from the constructor, so the list
	 * reflects the subtree at execution time.
	 */
	protected void execute(ActionEvent actionEvent) {
		List<Sequence> seqs = new ArrayList<Sequence>();
		collectSequences(node, seqs);
		// Reaching this point with an empty list shows a warning in the current main frame instead
		// of starting an alignment.
		if (seqs.isEmpty()) {
			ClcMessages.showWarning(editor.getGraphicsEditor().getManager().getCurrentMainFrame(),
					"There are no sequences stored in the nodes of the subtree rooted at this node", "No sequences to align");
			return;
		}
		var action = AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction((List) seqs, new HistoryEntryEnricher() {
			@Override
			public void enrich(HistoryEntry entry) {
			}
		});
		action.actionPerformed(actionEvent);
	}
}
