/*
 * Undoable rename of a Sequence: undo restores the name read at construction, redo sets the new
 * one, and each step calls the optional listener with an ActionEvent naming it.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undo/Redoable class for modifying sequence names in a PhyloTree
 */
public class SequenceNameUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = -1994117450017928657L;
	private final Sequence sequence;
	private final String newName, oldName;
	private final ActionListener listener;

	public SequenceNameUndo(PhyloTree tree, Sequence sequence, String newName, ActionListener listener) {
		// The tree is handed to ClcUndoableEdit; this class never reads it itself.
		super(tree);
		this.sequence = sequence;
		this.newName = newName;
		this.listener = listener;
		// The constructor does not rename; it records the current name, so it must be built before
		// the caller applies newName, or undo would restore the new name.
		this.oldName = sequence.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performUndo()
	 */
	@Override
	protected void performUndo() throws CannotUndoException {
		sequence.setName(oldName);
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Undo label change"));
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.ClcUndoableEdit#performRedo()
	 */
	@Override
	protected void performRedo() throws CannotRedoException {
		sequence.setName(newName);
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, 0, "Redo label change"));
		}
	}

}
