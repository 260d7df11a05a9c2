/*
 * Wraps a realigned ScatteredLocalAlignment with its read group. RealignmentQueue can then order
 * it by main start and later hand a clone of it to a MatchConsumer.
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
        // Only sla is checked; readGroup is passed on to the consumer as given.
        Null.check(sla);
        this.sla = sla;
        this.readGroup = readGroup;
    }

    /**
     * Builds a new comparator on each call that compares the wrapped alignments by start.
     */
    public static Comparator<Realignment> getMainStartComparator() {
        return new Comparator<Realignment>() {
            @Override
            public int compare(Realignment left, Realignment right) {
                return SequenceClusterTools.ALIGNMENT_START_COMPARATOR.compare(left.sla, right.sla);
            }
        };
    }

    public int getMainStartPosition() {
        return sla.getMainStartPosition();
    }

    public void addToConsumer(MatchConsumer consumer) {
        // The consumer receives a clone made by addCloneOf, not this sla itself.
        consumer.addCloneOf(sla, readGroup);
    }
}
