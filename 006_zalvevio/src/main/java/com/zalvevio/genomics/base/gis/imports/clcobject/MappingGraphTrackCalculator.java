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

/**
 *
 * Calculates a mapping stat, such as coverage, and produces a graph tracklet of it.
 * Matches must be fed in one at a time through {@link #visit(ScatteredLocalAlignment, Wrap)}.
 */
class MappingGraphTrackCalculator implements MappingStats.CoverageAccumulator {

    /**
     * A flush waits until at least this many positions have accumulated, unless the chromosome end
     * is reached.
     */
    private static final int BLOCK_SIZE = 1024;

    private final int length;
    private final SlidingIntArray coverageSlider;
    private final SlidingLongArray weightSumSlider;

    private final SequentialIntegerGraphTrackletBuilder trackletBuilder;
    private final Chromosome chromosome;
    private final MappingStats.CoverageVisitor coverageVisitor;


    /**
     * Points to the last position where coverage has been abolutely frozen. Before that position all results have been calculated and passed to the tracklet builder.
     */
    private int done = 0;


    /**
     * Creates a new calculator, and init output parameters accordingly.
     * @param chromosome the chromosome the graph is built for
     * @param reference the reference sequence. May be set to null if this stat does not require a reference.
     * @param mappingStats the stat to calculate
     */
    public MappingGraphTrackCalculator(final Chromosome chromosome, final SymbolSource reference, MappingStats mappingStats) {

        this.chromosome = chromosome;
        this.length = chromosome.getLength();
        coverageSlider = new DefaultSlidingIntArray();
        // Null when the stat is unweighted; the raw coverage count is then the output value.
        weightSumSlider = mappingStats.isWeighted ? new DefaultSlidingLongArray() : null;
        trackletBuilder = FactoryManager.getInstance().getTrackFactory().createSequentialIntegerGraphTrackletBuilder(chromosome);
        this.coverageVisitor = mappingStats.createCoverageVisitor(reference);
    }


    public void visit(ScatteredLocalAlignment match, Wrap wrap) {
        coverageVisitor.visitMatch(match, wrap, this);
    }

    /**
     * Half-open range: startPos is counted, endPos is not. Each position gets one count, plus the
     * weight when weighted.
     */
    public void coverage(final int startPos, final int endPos, final int weight) {

        final SlidingIntArray ints = coverageSlider;
        final SlidingLongArray longs = weightSumSlider;
        for (int i = startPos; i < endPos; i++) {
            ints.add(i, 1);
            if (longs != null) {
                longs.add(i, weight);
            }
        }
    }


    /**
     * Flushes finished positions to the tracklet builder. Positions before mainPos are taken as
     * final. Calls past the chromosome length, repeated calls and small steps are ignored, except
     * when mainPos equals the length.
     */
    public void doneBefore(final int mainPos) {


        if (mainPos > length) {//done before should not move the done pointer,if it goes over chromosome length
            return;
        }

        if (done == mainPos) {//nothing change
            return;
        }
        if (mainPos < length && mainPos < done + BLOCK_SIZE) {//to keep overhead down, out blocks: unless end of chromosome, wait until a certain block size has been filled (eg. 1Kb)
            return;
        }


        // The returned array can be shorter than mainPos - done. The rest of the span is then
        // padded with zeros below.
        final int[] coverage = coverageSlider.dropUntil(mainPos, null);

        final int[] values;
        if (weightSumSlider == null) {
            values = coverage;
        } else {
            final long[] weightSums = weightSumSlider.dropUntil(mainPos, null);
            //calculate averages from sums:
            values = new int[coverage.length];
            for (int i = 0; i < values.length; i++) {
                // Integer division: a weight sum of 7 over coverage 2 gives 3. Zero coverage
                // yields 0 rather than dividing by zero.
                values[i] = coverage[i] == 0 ? 0 : (int) (weightSums[i] / coverage[i]);//average (rounded)
            }
        }

        if (chromosome.isCircular() && done + coverage.length > length) {//this is a circular chromosome, and the coverage goes over the chromosome length
            int cutoffLength = length - done;
            trackletBuilder.add(values, 0, cutoffLength);
            done = cutoffLength;//no more (should be equal to length anyway)
        } else {
            trackletBuilder.add(values, 0, coverage.length);
            // Positions with no recorded coverage up to mainPos are written as zeros, so the
            // builder stays contiguous from done to mainPos.
            trackletBuilder.add(0, mainPos - done - coverage.length);
            done = mainPos;
        }

    }

    /**
     * Passing exactly the length skips the block-size wait, so every remaining position is flushed
     * before the tracklet is built.
     */
    public GraphTracklet finish() {
        doneBefore(length);

        return trackletBuilder.finish();//a tracklet
    }



}
