/*
 * Represents a sequence list whose items must be protein sequences, built on AbstractSequenceList.
 * It adds type checks and a class key. Copies are made either with content, inside a no-undo block
 * and marked dirty, or empty through copyFields with false. For persistence it always writes the
 * lazy value form, and on restore it accepts either the lazy form or the older form that carries
 * an explicit sequence list.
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

/**
 * See {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList}
 */
final class ProteinSequenceListImpl extends AbstractSequenceList implements ProteinSequenceList, Replaceable {

	private static final long serialVersionUID = 2637952956737934412L;

	public ProteinSequenceListImpl(final int blockSize, final ReadGroup readGroup) {
		super(blockSize, readGroup);
	}

	@Override
	public boolean isNucleotide() {
		// Always false, so callers can tell protein lists from nucleotide lists without a type
		// check.
		return false;
	}

	public boolean canImport(final Object object) {
		// Only ProteinSequence instances pass this check.
		return object instanceof ProteinSequence;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList";
	}

	protected ClcObject createObjectInner() {
		final ProteinSequenceListImpl clone = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
		// Copying fields and setting the dirty flag inside a no-undo block keeps these steps out
		// of undo history.
		clone.startNoUndoBlock();
		copyFields(clone);
		clone.setDirty(true);
		clone.endNoUndoBlock();
		return clone;
	}

	@Override
	public SequenceList createEmptyObject() {
		final ProteinSequenceListImpl clone = new ProteinSequenceListImpl(getBlockSize(), getReadGroup());
		// The false argument yields a list with this one's block size and read group but no
		// content.
		super.copyFields(clone, false);
		return clone;
	}

	/* ** Persistence ** */

	ProteinSequenceListImpl() {
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Saving always produces the lazy value form.
		final ProteinLazySequenceListValue proteinLazySequenceListValue = new ProteinLazySequenceListValue();
		super.writeReplace(proteinLazySequenceListValue);
		return proteinLazySequenceListValue;
	}

	@Override
	public void restoreState(final Object valueObject) {
		// The lazy form is checked first; an object of neither type leaves the list unchanged.
		if (valueObject instanceof ProteinLazySequenceListValue) {
			super.restoreState((ProteinLazySequenceListValue) valueObject);
		} else if (valueObject instanceof ProteinSequenceListValue) {
			final ProteinSequenceListValue proteinSequenceListValue = (ProteinSequenceListValue) valueObject;
			// The older form's contents come from its sequenceList field, passed to the
			// two-argument superclass restore.
			super.restoreState(proteinSequenceListValue, proteinSequenceListValue.sequenceList);
		}
	}
}
