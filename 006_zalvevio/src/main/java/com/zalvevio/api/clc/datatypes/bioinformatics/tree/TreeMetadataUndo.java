/*
 * Records and reverses a change of one metadata value across a list of sequences attached to a
 * phylogenetic tree. The constructor snapshots each sequence's current value and the tree's
 * metadata name order, so it must run before the new value is written. Undo writes the snapshots
 * back through TreeMetadataTools.setMetaData and restores the saved order. Redo reapplies the new
 * value, and both then notify the optional listener.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TreeMetadataUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = 1L;

	private final List<Sequence> sequences;

	private final String metadataName;

	private final Serializable newMetadataValue;

	private final ActionListener listener;

	private final List<Serializable> oldMetadataValues;

	private final List<String> oldMetadataNamesOrder;

	public TreeMetadataUndo(PhyloTree tree, List<Sequence> sequences, String metadataName,
			Serializable newMetadataValue, ActionListener listener) {
		super(tree);
		this.sequences = sequences;
		this.metadataName = metadataName;
		this.newMetadataValue = newMetadataValue;
		if (sequences.size() > 0) {
			// The order is read from the first sequence's tree, and getTreeFromSequence throws
			// IllegalStateException if that sequence has no PhyloTree container. An empty list
			// leaves the order null, so undo skips restoring it.
			this.oldMetadataNamesOrder = TreeMetadataTools.getMetadataNamesOrder(TreeMetadataTools.getTreeFromSequence(sequences.get(0)));
		} else {
			this.oldMetadataNamesOrder = null;
		}
		this.listener = listener;
		this.oldMetadataValues = new ArrayList<>();
		for (Sequence sequence : sequences) {
			// getMetadata yields null for an absent or empty-string value, so undoing a newly
			// added key passes null, which makes setMetaData remove it.
			this.oldMetadataValues.add(TreeMetadataTools.getMetadata(sequence, metadataName));
		}
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		for (int i = 0; i < sequences.size(); i++) {
			Sequence sequence = sequences.get(i);
			Serializable oldMetadataValue = oldMetadataValues.get(i);
			TreeMetadataTools.setMetaData(sequence, metadataName, oldMetadataValue);
		}
		if (oldMetadataNamesOrder != null) {
			// Restore the metadata names order as it was before the edit
			PhyloTree tree = TreeMetadataTools.getTreeFromSequence(sequences.get(0));
			List<String> current = TreeMetadataTools.getMetadataNamesOrder(tree);
			// Re-adding an old value appends its name to the end of the order; writing the
			// snapshot back returns it to its earlier position.
			if (!current.equals(oldMetadataNamesOrder)) {
				TreeMetadataTools.setMetadataNamesOrder(tree, oldMetadataNamesOrder);
			}
		}
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Undo metadata changes"));
		}
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		for (Sequence sequence : sequences) {
			TreeMetadataTools.setMetaData(sequence, metadataName, newMetadataValue);
		}
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Redo metadata changes"));
		}
	}

}
