package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

/**
 * Sequence list builder that discards the sequences you add.
 * It looks at the alphabet of the sequences you add to decide if it should
 * make a protein sequence list or a nucleotide sequence list.
 */
final class NullSequenceListBuilderImpl implements SequenceListBuilder {

	/**
	 * Starts as nucleotide. One protein sequence switches it, and it never switches back.
	 */
	private boolean nucleotide = true;
	private ReadGroup readGroup;

	@Override
	public void cleanup() {
	}

	@Override
	public void flush() {
	}

	/**
	 * Inspects the alphabet of the sequence and then discards it.
	 *
	 * @param sequence The sequence to add.
	 */
	@Override
	public void addSequence(final BasicSequence sequence) {
		// Identity comparison against the shared protein alphabet instance.
		if (sequence.getAlphabet() == AlphabetTools.getProteinAlphabet()) {
			nucleotide = false;
		}
		// Usage is raised and lowered at once, since the builder keeps no reference to the
		// sequence.
		if (sequence instanceof ClcObject) {
			((ClcObject) sequence).increaseUsage();
			((ClcObject) sequence).decreaseUsage();
		}
	}

	@Override
	public void setReadGroup(ReadGroup readGroup) {
		this.readGroup = readGroup;
	}

	@Override
	public int getSequenceCount() {
		// Always 0 because every added sequence is discarded.
		return 0;
	}

	/**
	 * Finishes building the sequence list.
	 *
	 * @return An empty protein sequence list if a protein sequence was added,
	 *         otherwise an empty nucleotide sequence list.
	 */
	@Override
	public SequenceList finish() {
		// readGroup is null if setReadGroup was never called, and is passed on as is.
		SequenceListFactory slf = FactoryManager.getInstance().getSequenceListFactory();
		return nucleotide ? slf.createEmptyNucleotideSequenceList(readGroup) :
				slf.createEmptyProteinSequenceList(readGroup);
	}
}
