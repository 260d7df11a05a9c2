/*
 * Holds one realigned ScatteredLocalAlignment together with its read group, so it can be sorted by
 * main start and later handed to a MatchConsumer. Ordering depends only on the wrapped alignment.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Comparator;

public final class Realignment {

	private final ScatteredLocalAlignment sla;
	private final ReadGroup readGroup;

	public Realignment(ScatteredLocalAlignment sla, ReadGroup readGroup) {
		// Only the alignment is checked for null; readGroup is stored without a check.
		Null.check(sla);
		this.sla = sla;
		this.readGroup = readGroup;
	}

	public static Comparator<Realignment> getMainStartComparator() {
        return new Comparator<Realignment>() {
            @Override
            public int compare(Realignment r1, Realignment r2) {
                // The read group is ignored, so two realignments compare by their alignments
                // alone.
                return SequenceClusterTools.ALIGNMENT_START_COMPARATOR.compare(r1.sla, r2.sla);
            }
        };
	}

	public int getMainStartPosition() {
		return sla.getMainStartPosition();
	}

	public void addToConsumer(MatchConsumer matchConsumer) {
		// The wrapped alignment is passed with its read group to the consumer's addCloneOf.
		matchConsumer.addCloneOf(sla, readGroup);
	}


}
