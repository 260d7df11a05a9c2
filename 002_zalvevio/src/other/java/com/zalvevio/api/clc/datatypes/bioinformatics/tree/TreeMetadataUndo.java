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

/**
 * The constructor records the current values as the old ones, so it must be created before the new
 * value is applied.
 */
public class TreeMetadataUndo extends ClcUndoableEdit
{
	private static final long serialVersionUID = 1L;
	private final List<Sequence> sequences;
	private final String metadataName;
	private final Serializable newMetadataValue;
	private final ActionListener listener;
	private final List<Serializable> oldMetadataValues;
	private final List<String> oldMetadataNamesOrder;


	/**
	 * Constructor Undoable edit for the metadata edition of an array of sequences
	 *
	 * @param phyloTree the tree who own the metadata
	 * @param sequences array of sequences
	 * @param metadataName name of the edited metadata
	 * @param newMetadataValue value of the metadata after the edition
	 * @param processAfterUndoRedo additional process, e.g. refresh phylo panel, after undo or redo action.
	 */
	public TreeMetadataUndo(final PhyloTree phyloTree, final List<Sequence> sequences, final String metadataName, final Serializable newMetadataValue, final ActionListener processAfterUndoRedo) {
		super(phyloTree);
		this.sequences = sequences;
		this.metadataName = metadataName;
		this.newMetadataValue = newMetadataValue;
		// The name order is taken from the first sequence's tree only. With no sequences it is
		// null and undo skips restoring the order.
		if (sequences.size() > 0)
			oldMetadataNamesOrder = TreeMetadataTools.getMetadataNamesOrder(TreeMetadataTools.getTreeFromSequence(sequences.get(0)));
		else oldMetadataNamesOrder = null;
		listener = processAfterUndoRedo;
		// This list is index-aligned with sequences, which is kept without copying. Changing that
		// list afterwards misaligns undo.
		oldMetadataValues = new ArrayList<>();
		for (Sequence seq : sequences) {
			oldMetadataValues.add(TreeMetadataTools.getMetadata(seq, metadataName));
		}
	}

	protected void performUndo() throws CannotUndoException
	{
		for (int i = 0; i < sequences.size(); i++) {
			Sequence sequence = sequences.get(i);
			Serializable oldValue = oldMetadataValues.get(i);
			TreeMetadataTools.setMetaData(sequence, metadataName, oldValue);
		}

		if (oldMetadataNamesOrder != null) {
			PhyloTree tree = TreeMetadataTools.getTreeFromSequence(sequences.get(0));
			List<String> newOrder = TreeMetadataTools.getMetadataNamesOrder(tree);
			// The order is written back only when it differs.
			if (!newOrder.equals(oldMetadataNamesOrder)) {
				TreeMetadataTools.setMetadataNamesOrder(tree, oldMetadataNamesOrder);
			}
		}
		if (listener != null) listener.actionPerformed(new ActionEvent(this, 0, "Undo metadata changes"));

	}

	/**
	 * Redo writes the single new value to every sequence and leaves the name order unchanged.
	 */
	protected void performRedo() throws CannotRedoException
	{
		for (Sequence seq : sequences) {
			TreeMetadataTools.setMetaData(seq, metadataName, newMetadataValue);
		}

		if (listener != null) listener.actionPerformed(new ActionEvent(this, 0, "Redo metadata changes"));
	}


}
