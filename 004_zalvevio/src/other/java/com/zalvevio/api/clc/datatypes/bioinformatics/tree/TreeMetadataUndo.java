/*
 * Records a change of one metadata name on a list of sequences from one tree, so it can be undone
 * and redone. The constructor snapshots each sequence's current value and the tree's metadata name
 * order, so it must run before the new value is applied, as TreeMetadataTools.setMetaDataWithUndo
 * does. Undo writes back the saved values and then the saved name order; redo writes the new value
 * to every sequence again. Both notify the optional listener afterwards.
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

/**
 * An undoable edit which changes metadata on a tree.
 */
public class TreeMetadataUndo extends ClcUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final List<Sequence> sequences;
    private final String metadataName;
    private final Serializable newMetadataValue;
    private final ActionListener listener;

    private final List<Serializable> oldMetadataValues;
    private final List<String> oldMetadataNamesOrder;


    /**
     * @param sequences List of sequences that metadata is changed on.
     */
    public TreeMetadataUndo(PhyloTree tree, List<Sequence> sequences, String metadataName, Serializable newValue,
                            final ActionListener listener) {
        super(tree);

        this.sequences = sequences;
        this.metadataName = metadataName;
        newMetadataValue = newValue;
        // With no sequences the order stays null and undo skips restoring it. Otherwise the first
        // sequence must sit in a PhyloTree, or getTreeFromSequence throws IllegalStateException.
        if (sequences.size() > 0) {
            PhyloTree oldTree = TreeMetadataTools
                    .getTreeFromSequence(sequences.get(0));
            oldMetadataNamesOrder = TreeMetadataTools
                    .getMetadataNamesOrder(oldTree);
        } else {
            oldMetadataNamesOrder = null;
        }
        this.listener = listener;

        oldMetadataValues = new ArrayList<Serializable>();

        // Get all old values here instead of in perform undo.
        for (Sequence seq : sequences) {
            // getMetadata returns null for unset or empty values, and setMetaData treats null as
            // removal, so undo removes a name that had no value before.
            oldMetadataValues.add(TreeMetadataTools.getMetadata(
                    seq, metadataName));
        }
    }

    protected void performUndo() throws CannotUndoException {
        for (int i = 0; i < sequences.size(); i++) {
            Sequence seq = sequences.get(i);
            Serializable value = oldMetadataValues.get(i);
            TreeMetadataTools.setMetaData(seq, metadataName, value);
        }

        // setMetaData can append a re-added name at the end of the order, so the saved order is
        // put back to restore the name's original position.
        if (oldMetadataNamesOrder != null) {
            PhyloTree tree = TreeMetadataTools
                    .getTreeFromSequence(sequences.get(0));
            List<String> currentOrder = TreeMetadataTools
                    .getMetadataNamesOrder(tree);
            if (!currentOrder.equals(oldMetadataNamesOrder)) {
                TreeMetadataTools.setMetadataNamesOrder(
                        tree, oldMetadataNamesOrder);
            }
        }

        if (listener != null) {
            listener.actionPerformed(new ActionEvent(this, 0, "Undo metadata changes"));
        }

    }

    /**
     * Redo leaves name-order upkeep to setMetaData.
     */
    protected void performRedo() throws CannotRedoException {
        for (Sequence seq : sequences) {
            TreeMetadataTools.setMetaData(seq, metadataName,
                    newMetadataValue);
        }

        if (listener != null) {
            listener.actionPerformed(new ActionEvent(this, 0, "Redo metadata changes"));
        }
    }
}
