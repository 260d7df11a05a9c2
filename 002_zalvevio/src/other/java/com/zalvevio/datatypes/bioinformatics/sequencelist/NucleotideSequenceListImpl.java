/*
 * Nucleotide variant of AbstractSequenceList: it accepts only NucleotideSequence imports, reports
 * itself as nucleotide, and builds copies or empty lists with the same block size and read group.
 * Paired lists get their own size text. For persistence it always writes a
 * NucleotideLazySequenceListValue, while restoring accepts either that form or a
 * NucleotideSequenceListValue, whose sequence list goes to the base class.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideLazySequenceListValue;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideSequenceListValue;

import java.io.ObjectStreamException;

final class NucleotideSequenceListImpl extends AbstractSequenceList implements NucleotideSequenceList, Replaceable {

	public NucleotideSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	public boolean isNucleotide() {
		return true;
	}

	public boolean canImport(Object importedObject) {
		return importedObject instanceof NucleotideSequence;
	}

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList";
	}

	protected ClcObject createObjectInner() {
		NucleotideSequenceListImpl object = new NucleotideSequenceListImpl(this.getBlockSize(), this.getReadGroup());
		// Copying the fields and marking the copy dirty both happen before endNoUndoBlock closes
		// the block.
		object.startNoUndoBlock();
		copyFields(object);
		object.setDirty(true);
		object.endNoUndoBlock();
		return object;
	}

	public SequenceList createEmptyObject() {
		NucleotideSequenceListImpl sequenceList = new NucleotideSequenceListImpl(getBlockSize(), this.getReadGroup());
		// Unlike createObjectInner, this passes false to copyFields and does not mark the new list
		// dirty.
		super.copyFields(sequenceList, false);
		return sequenceList;
	}

	//////////////////////

	public String getSizeDescription() {

		// A paired list of 1000 sequences yields "1,000 sequences in pairs", with grouping set by
		// the default locale; other lists use the base text.
		return PairedSequenceListTools.isPairedSequenceList(this)
			   ? String.format("%,d sequences in pairs", this.size())
			   : super.getSizeDescription();
	}

	//////////////////////

	static final long serialVersionUID = 2873984099620602530L;

	/**
	 * Leaves the fields unset for restoreState to fill.
	 */
	NucleotideSequenceListImpl() {
	}// for creation only

	public Object writeReplace() throws ObjectStreamException {
		NucleotideLazySequenceListValue value = new NucleotideLazySequenceListValue();
		super.writeReplace(value);
		return value;
	}

	public void restoreState(Object newState) {
		if (newState instanceof NucleotideLazySequenceListValue) {
			final NucleotideLazySequenceListValue value = (NucleotideLazySequenceListValue) newState;
			super.restoreState(value);
		} else if (newState instanceof NucleotideSequenceListValue) {
			NucleotideSequenceListValue val = (NucleotideSequenceListValue) newState;
			super.restoreState(val, val.sequenceList);
		}
	}
}
