package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable rename of a sequence's name.
 */
public class SequenceNameUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = -1994117450017928657L;

	// fields
	private final Sequence sequence;
	private final String newName;
	private final String oldName;

	private final ActionListener listener;

	/**
	 * Records the current name of the sequence so that renaming it to newName
	 * can be undone and redone.
	 * 
	 * @param client
	 * @param sequence
	 * @param newName
	 * @param listener notified after each undo and redo, may be null
	 */
	public SequenceNameUndo(PhyloTree client, Sequence sequence, String newName, ActionListener listener) {
		super(client);
		this.sequence = sequence;
		this.newName = newName;
		this.listener = listener;
		// The current name is captured here, so this must be built before the rename is applied.
		// The constructor itself does not rename.
		this.oldName = sequence.getName();
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		try {
			sequence.setName(oldName);
			if(listener != null) listener.actionPerformed(new ActionEvent(this, 0, "Undo label change"));
		} catch (CannotUndoException e) {
			throw e;
		}

	}

	@Override
	protected void performRedo() throws CannotRedoException {
		try {
			sequence.setName(newName);
			// The listener gets id 0. The command string tells undo and redo apart.
			if(listener != null) listener.actionPerformed(new ActionEvent(this, 0, "Redo label change"));
		} catch (CannotRedoException e) {
			throw e;
		}
	}


}
