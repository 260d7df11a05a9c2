/*
 * Represents a sequence list whose items must be nucleotide sequences, built on
 * AbstractSequenceList. It adds type checks, a class key and a size text for paired lists. Copies
 * are made either with content, inside a no-undo block and marked dirty, or empty through
 * copyFields with false. For persistence it always writes the lazy value form, and on restore it
 * accepts either the lazy form or the older form that carries an explicit sequence list.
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

/**
 * See {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList}
 */
final class NucleotideSequenceListImpl extends AbstractSequenceList implements NucleotideSequenceList, Replaceable {

	static final long serialVersionUID = 2873984099620602530L;

	public NucleotideSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	/**
	 * Only NucleotideSequence instances pass this check.
	 */
	public boolean canImport(final Object object) {
		return object instanceof NucleotideSequence;
	}

	@Override
	public String getClassKey() {
		// The key is the interface's fully qualified name as a literal string.
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList";
	}

	protected ClcObject createObjectInner() {
		// The copy keeps the same block size and read group as this list.
		final NucleotideSequenceListImpl clone = new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
		// Copying fields and setting the dirty flag happen inside a no-undo block, so these setup
		// steps are not recorded as undoable edits.
		clone.startNoUndoBlock();
		copyFields(clone);
		clone.setDirty(true);
		clone.endNoUndoBlock();
		return clone;
	}

	@Override
	public SequenceList createEmptyObject() {
		final NucleotideSequenceListImpl clone = new NucleotideSequenceListImpl(getBlockSize(), getReadGroup());
		// The false argument here, unlike the one-argument copyFields used for a full copy, yields
		// a list with settings but no content.
		super.copyFields(clone, false);
		return clone;
	}

	@Override
	public boolean isNucleotide() {
		return true;
	}

	@Override
	public String getSizeDescription() {
		// For a paired list the text counts sequences and uses grouping separators, so 1234
		// becomes "1,234 sequences in pairs" in an English locale.
		if (PairedSequenceListTools.isPairedSequenceList(this)) {
			return String.format("%,d sequences in pairs", size());
		} else {
			return super.getSizeDescription();
		}
	}

	/* ** Persistence ** */

	NucleotideSequenceListImpl() {
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Saving always produces the lazy value form, never NucleotideSequenceListValue.
		final NucleotideLazySequenceListValue nucleotideLazySequenceListValue = new NucleotideLazySequenceListValue();
		super.writeReplace(nucleotideLazySequenceListValue);
		return nucleotideLazySequenceListValue;
	}

	@Override
	public void restoreState(final Object valueObject) {
		// The lazy form is checked first; any object of neither type leaves this list unchanged.
		if (valueObject instanceof NucleotideLazySequenceListValue) {
			super.restoreState((NucleotideLazySequenceListValue) valueObject);
		} else if (valueObject instanceof NucleotideSequenceListValue) {
			final NucleotideSequenceListValue nucleotideSequenceListValue = (NucleotideSequenceListValue) valueObject;
			// The older form supplies its contents as a separate sequenceList, which the
			// superclass restore takes as a second argument.
			super.restoreState(nucleotideSequenceListValue, nucleotideSequenceListValue.sequenceList);
		}
	}
}
