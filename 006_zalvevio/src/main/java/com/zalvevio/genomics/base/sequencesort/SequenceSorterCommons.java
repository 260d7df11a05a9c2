/*
 * Holds the type dispatch shared by the sorter classes: a source is handled either as a single
 * Sequence or as a SequenceList, and any other kind raises SequenceSorterException.
 * getPairedEndSetting checks that all sources agree on paired-end status under the chosen
 * preservation mode, and arePairedEndSettingsCompatible decides what counts as agreement.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.PairedEndSetting;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterException;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterInput.PreservePairednessMode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class SequenceSorterCommons 
{

	public static Iterator<Sequence> getSequenceIterator(SequenceSource sequenceSource) 
	{
		// Sequence is tested first, so a source that is both a Sequence and a SequenceList is
		// treated as one sequence and becomes a one-element iterator.
		if (sequenceSource instanceof Sequence) {
			final Sequence sequence = (Sequence)sequenceSource;
			return Collections.singleton(sequence).iterator();
		} else if (sequenceSource instanceof SequenceList) {
			final SequenceList sequenceList = (SequenceList)sequenceSource;
			return sequenceList.getSequenceIterator();
		} else {
	    	throw new SequenceSorterException("Unexpected sequence source: " + sequenceSource.getClass());
	    }
	}

	public static long getSequenceCount(SequenceSource sequenceSource) 
	{
		if (sequenceSource instanceof Sequence) {
			return 1L;
		} else if (sequenceSource instanceof SequenceList) {
			final SequenceList sequenceList = (SequenceList)sequenceSource;
			return sequenceList.size();
		} else {
	    	throw new SequenceSorterException("Unexpected sequence source: " + sequenceSource.getClass());
	    }
	}

	public static PairedEndSetting getPairedEndSetting(final List<? extends SequenceSource> sequenceSources, final PreservePairednessMode preservePairednessMode) 
	{
		// With DONT_PRESERVE no check is made and null is returned, which also keeps that mode
		// away from arePairedEndSettingsCompatible, where it would throw.
		if (PreservePairednessMode.DONT_PRESERVE == preservePairednessMode) {
			return null;
		}
		
		// At least one source is needed, since an empty list makes get(0) throw
		// IndexOutOfBoundsException. Every later source is compared with the first, not with its
		// neighbour.
		final SequenceSource first = sequenceSources.get(0);
		final PairedEndSetting forFirst = PairedSequenceListTools.getPairedEndSetting(first);
		for (int i = 1; i < sequenceSources.size(); i++) {
			final SequenceSource other = sequenceSources.get(i);
			final PairedEndSetting forOther = PairedSequenceListTools.getPairedEndSetting(other);
			if (!arePairedEndSettingsCompatible(forFirst, forOther, preservePairednessMode)) {
				throw new SequenceSorterException("Unexpectedly got different paired end status: " + forFirst.getDescription() + " for " + first.getName() + " and then " + forOther.getDescription() + " for " + other.getName());
			}
		}
		
		// Once every other source has matched it, the first source's setting stands for the whole
		// list.
		return forFirst;
	}
	
	public static boolean arePairedEndSettingsCompatible(final PairedEndSetting lhs, final PairedEndSetting rhs, final PreservePairednessMode preservePairednessMode) 
	{
		// PRESERVE_TYPE compares with isSameTypeAs and PRESERVE_EXACT with isSameAs, and a null
		// mode makes the switch throw NullPointerException.
		switch (preservePairednessMode) {
		case DONT_PRESERVE:
			throw new IllegalArgumentException("Did not expect this to be called with " + preservePairednessMode);
		case PRESERVE_TYPE:
			return lhs.isSameTypeAs(rhs);
		case PRESERVE_EXACT:
			return lhs.isSameAs(rhs);
		default:
			throw new IllegalArgumentException("Unexpected mode " + preservePairednessMode);
		}
	}

}
