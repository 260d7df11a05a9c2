/*
 * Undoable rename of a sequence inside a tree. It keeps the name read at construction and the new
 * name; undo and redo each set one of them and then notify an optional listener.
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

	public SequenceNameUndo(PhyloTree tree, Sequence s, String newName, ActionListener listener) {
		super(tree);
		this.sequence = s;
		this.newName = newName;
		this.listener = listener;
		// The old name is captured here, so the edit must be built before the sequence is renamed;
		// built afterwards, undo would restore the new name.
		this.oldName = s.getName();
	}

	protected void performUndo() throws CannotUndoException {
		try {
			sequence.setName(oldName);
			// A null listener skips notification; the command string tells an undo event apart
			// from a redo event.
			if(listener != null)
				listener.actionPerformed(new ActionEvent(this, 0, "Undo label change"));
		} catch(CannotUndoException ex) {
			throw ex;
        }
	}

	protected void performRedo() throws CannotRedoException {
		try {
			sequence.setName(newName);
			if(listener != null)
				listener.actionPerformed(new ActionEvent(this, 0, "Redo label change"));
		} catch(CannotRedoException ex) {
			throw ex;
        }
	}
}
