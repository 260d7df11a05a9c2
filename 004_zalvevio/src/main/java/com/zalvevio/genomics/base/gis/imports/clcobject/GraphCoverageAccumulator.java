/*
 * Accumulates per-position read coverage on one chromosome and streams it into a sequential
 * integer graph tracklet. Each match is passed to a coverage visitor from the mapping statistics,
 * which calls back coverage for the intervals it covers. doneBefore writes out positions below a
 * given position, and finish writes out the rest and returns the tracklet. When the statistic is
 * weighted, each position's value is its weighted sum divided by its count.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingLongArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingLongArray;
import com.zalvevio.api.genomics.base.gis.parameter.MappingStats;

class GraphCoverageAccumulator implements MappingStats.CoverageAccumulator {

    private final int length;
    private final SlidingIntArray counts;
    private final SlidingLongArray weightedSums;
    private final SequentialIntegerGraphTrackletBuilder trackletBuilder;
    private final Chromosome chromosome;
    private final MappingStats.CoverageVisitor visitor;
    /**
     * First position not yet written to the tracklet builder; flushed values are appended from
     * here.
     */
    private int position = 0;


    public GraphCoverageAccumulator(final Chromosome chromosome, final SymbolSource reference, final MappingStats ms) {
        this.chromosome = chromosome;
        length = (int) chromosome.getLength();
        counts = new DefaultSlidingIntArray();
        weightedSums = ms.isWeighted ? new DefaultSlidingLongArray() : null;
        trackletBuilder = FactoryManager.getInstance().getTrackFactory().createSequentialIntegerGraphTrackletBuilder(chromosome);
        this.visitor = ms.createCoverageVisitor(reference);
    }

    public void addMatch(final ScatteredLocalAlignment loc, final Wrap wrap) {
        visitor.visitMatch(loc, wrap, this);
    }

    @Override
    public void coverage(final int fromPos, final int toPos, final int weight) {
        // Covers the half-open range from fromPos to toPos; each position gains 1 in the count and
        // gains weight in the weighted sum when one is kept.
        for (int i = fromPos; i < toPos; i++) {
            counts.add(i, 1);
            if (weightedSums != null)
                weightedSums.add(i, weight);
        }
    }

    @Override
    public void doneBefore(final int pos) {
        // Positions past the chromosome end are ignored, and a request equal to the current
        // position has nothing to write.
        if (pos > length) return;
        if (position == pos) return;
        // flush only in chunks of at least 1024 positions, except at the end
        if (pos < length && pos < position + 1024)
            return;

        // Takes the values for positions below pos out of the sliding arrays; with weighting, a
        // count of 3 and a sum of 10 give 3 by integer division, and a count of 0 gives 0.
        int[] dropped = (int[]) counts.dropUntil(pos, null);
        int[] droppedAfterDivide;
        if (weightedSums == null) {
            droppedAfterDivide = dropped;
        }
        else {
            long[] coverage = (long[]) weightedSums.dropUntil(pos, null);
            droppedAfterDivide = new int[dropped.length];
            for (int i = 0; i < droppedAfterDivide.length; i++) {
                droppedAfterDivide[i] = (dropped[i] == 0 ? 0 : (int) (coverage[i] / dropped[i]));
            }
        }
        // On a circular chromosome the dropped values can run past the end; only the length -
        // position values that remain up to the end are written.
        if (chromosome.isCircular() && position + dropped.length > length) {
            int n = length - position;
            trackletBuilder.add(droppedAfterDivide, 0, n);
            position = n;
        }
        else {
            trackletBuilder.add(droppedAfterDivide, 0, droppedAfterDivide.length);
            // Positions up to pos that the dropped array did not reach are filled with zeros, so
            // position 0, pos 2048 and 2000 dropped values give 48 zeros.
            trackletBuilder.add(0, (pos - position) - droppedAfterDivide.length);
            position = pos;
        }
    }

    public GraphTracklet finish() {
        // Flushing at the full length skips the 1024-position chunk rule, so every remaining value
        // is written before the builder is finished.
        doneBefore(length);
        return trackletBuilder.finish();
    }
}
