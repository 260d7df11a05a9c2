/*
 * An undoable edit that renames a sequence of a tree: undo sets the name read at construction, and
 * redo sets newName. After each, an optional listener gets an ActionEvent whose source is this
 * edit. The constructor itself does not rename the sequence.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

class SequenceNameUndo extends ClcUndoableEdit {
	private static final long serialVersionUID = -1994117450017928657L;
	
	private final Sequence sequence;
	private final String newName;
	private final ActionListener listener;
	private final String oldName;

	public SequenceNameUndo(PhyloTree tree, Sequence sequence, String newName, ActionListener listener) {
		super(tree);
		this.sequence = sequence;
		this.newName = newName;
		this.listener = listener;
		// The name is read when the edit is built, so the edit must be created before the sequence
		// is renamed, or undo would restore the new name.
		oldName = sequence.getName();
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		sequence.setName(oldName);
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Undo label change"));
		}
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		sequence.setName(newName);
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Redo label change"));
		}
	}

}
