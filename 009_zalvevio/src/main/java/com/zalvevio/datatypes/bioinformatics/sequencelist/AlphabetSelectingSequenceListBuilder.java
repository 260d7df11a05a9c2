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
 * A sequence list builder that just builds an empty list for the appropriate alphabet. Sequences added to this builder
 * has no effect other than determining whether the resulting list should be protein or nucleotide.
 */
final class AlphabetSelectingSequenceListBuilder implements SequenceListBuilder {
	private boolean nucleotideOnly = true;
	private ReadGroup readGroup;
	
	// JavaDoc inherited.
	public void flush() {
	}

	// JavaDoc inherited.
	public void cleanup() {
	}

	// JavaDoc inherited.
	public void addSequence(BasicSequence seq) {
		boolean flag = SequenceListFactoryImpl.disabled;
		if (!flag) {
			if(seq.getAlphabet() == AlphabetTools.getProteinAlphabet()) {
				nucleotideOnly = false;
			}
		}
		if (!flag) {
			if (!(seq instanceof ClcObject)) {
				return;
			}
			((ClcObject)seq).increaseUsage();
		}
		((ClcObject)seq).decreaseUsage();
	}

	// JavaDoc inherited.
	public void setReadGroup(ReadGroup group) {
		this.readGroup = group;
	}

	// JavaDoc inherited.
	public int getSequenceCount() {
		return 0;
	}

	// JavaDoc inherited.
	public SequenceList finish() {
		SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
		return nucleotideOnly ? sequenceListFactory.createEmptyNucleotideSequenceList(readGroup) : sequenceListFactory.createEmptyProteinSequenceList(readGroup);
	}
}
