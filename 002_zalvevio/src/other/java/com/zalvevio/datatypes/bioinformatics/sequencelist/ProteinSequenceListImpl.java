/*
 * Protein variant of AbstractSequenceList: it accepts only ProteinSequence imports, reports itself
 * as not nucleotide, and builds copies or empty lists with the same block size and read group. It
 * always persists as a ProteinLazySequenceListValue and restores from either that form or a
 * ProteinSequenceListValue, passing the latter's sequence list to the base class.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinSequenceListValue;

import java.io.ObjectStreamException;

final class ProteinSequenceListImpl extends AbstractSequenceList implements ProteinSequenceList, Replaceable {

	public ProteinSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	public boolean isNucleotide() {
		return false;
	}

	public boolean canImport(Object importedObject) {
		return importedObject instanceof ProteinSequence;
	}

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList";
	}

	protected ClcObject createObjectInner() {
		ProteinSequenceListImpl object = new ProteinSequenceListImpl(this.getBlockSize(), this.getReadGroup());
		// Copying the fields and marking the copy dirty both happen before endNoUndoBlock closes
		// the block.
		object.startNoUndoBlock();
		copyFields(object);
		object.setDirty(true);
		object.endNoUndoBlock();
		return object;
	}

	public SequenceList createEmptyObject() {
		ProteinSequenceListImpl sequenceList = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
		// Passes false to copyFields and leaves the new list's dirty flag as constructed, unlike
		// createObjectInner.
		super.copyFields(sequenceList, false);
		return sequenceList;
	}

	//////////////////////

	private static final long serialVersionUID = 2637952956737934412L;

	/**
	 * Leaves the fields unset for restoreState to fill.
	 */
	ProteinSequenceListImpl() {
	}// for creation only

	public Object writeReplace() throws ObjectStreamException {
		ProteinLazySequenceListValue value = new ProteinLazySequenceListValue();
		super.writeReplace(value);
		return value;
	}

	public void restoreState(Object newState) {
		if (newState instanceof ProteinLazySequenceListValue) {
			final ProteinLazySequenceListValue value = (ProteinLazySequenceListValue) newState;
			super.restoreState(value);
		} else if (newState instanceof ProteinSequenceListValue) {
			ProteinSequenceListValue val = (ProteinSequenceListValue) newState;
			super.restoreState(val, val.sequenceList);
		}
	}
}
