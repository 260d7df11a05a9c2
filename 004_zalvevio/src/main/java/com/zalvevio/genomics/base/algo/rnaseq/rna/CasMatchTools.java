/*
 * Rewrites CAS match records. One helper swaps the read offset, and another maps a match made
 * against a spliced region, which is a list of chromosome intervals joined end to end, back onto
 * the whole chromosome. That mapping can add gap positions and offsets where the match crosses
 * from one interval to the next. It also adjusts for circular chromosomes. regionPosition converts
 * a single position in region space to a chromosome position in the same way.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.Iterator;

public final class CasMatchTools
{

    /**
     * Returns a copy of the match in which only the read offset is replaced; reference, flags,
     * quality, match data and alignment number and count are carried over.
     */
    public static CasBuilder.MatchInfo withMatchOffset(CasBuilder.MatchInfo match, final int newOffset)
    {
        return new CasBuilder.MatchInfo(match.getReferenceNumber(),
                                        match.getReferencePosition(),
                                        match.getFlags(),
                                        newOffset, // adjust this
                                        match.getQuality(),
                                        match.getMatchData(),
                                        match.getAlignmentNumber(),
                                        match.getAlignmentCount());
    }

    /**
     * Takes a match that is relative to a region of a chromosome and maps it to the entire chromosome and
     * adjusts all coordinates accordingly.
     * @param match a match relative to the given region
     * @param offset the location in the read space that the match should be mapped to
     * @param region the region that the match refers to
     * @param chromosomeIndex the index of the chromosome
     * @param genome the genome
     * @return a match that refers to an entire chromosome
     */
    public static CasBuilder.MatchInfo mapToChromosome(CasBuilder.MatchInfo match,
                                                       final int offset,
                                                       Region region,
                                                       int chromosomeIndex,
                                                       Genome genome)
    {
        int length = CasTools.getMainResidueCount(match.getMatchData());
        final int referenceStart = match.getReferencePosition();
        // The end is exclusive: a match at region position 40 with 20 main residues ends at 60.
        final int referenceEnd = referenceStart + length;
        int chromosomePosition = 0;
        int firstInterval = 0;
        int lastInterval = 0;
        int regionPosition = 0;
        int lastLastPos = 0;
        // Set once an interval ends before the previous interval's first position, meaning the
        // region steps back across the chromosome origin; it then stays true for the rest of the
        // loop.
        boolean subRegionWrapsAroundChromosome = false;
        int counter = 0;
        // Walks the intervals, keeping the running region length, to find the intervals holding
        // the start and the end of the match. Example: intervals 100–149 and 300–349 (length 50
        // each) and a match from 40 to 60. Interval 0 covers 0–50, so start 40 gives
        // offsetIntoInterval 10, position 149−10=139 and firstInterval 0. Interval 1 covers 50–100
        // and holds end 60, so lastInterval is 1 and the loop stops.
        for (Iterator<Interval> it = region.iterator(); it.hasNext();)
        {
            Interval interval = it.next();
            int lastPos = interval.getLastPos().getMax();
            if (lastPos < lastLastPos)
            {
                subRegionWrapsAroundChromosome = true;
            }
            int temp = regionPosition;
            regionPosition += interval.getMaxLength();
            if (referenceStart >= temp
                    && referenceStart < regionPosition)
            {
                final int offsetIntoInterval = regionPosition - referenceStart;
                chromosomePosition = lastPos - offsetIntoInterval;
                if (subRegionWrapsAroundChromosome)
                {
                    // A start inside or after a wrapping interval is shifted up by one chromosome
                    // length.
                    chromosomePosition += genome.chromosome(chromosomeIndex).getLength();
                }
                firstInterval = counter;
            }
            if (referenceEnd > temp
                    && referenceEnd <= regionPosition)
            {
                lastInterval = counter;
                break;
            }
            lastLastPos = interval.getFirstPos().getMin();
            ++counter;
        }
        // When start and end lie in the same interval the match stays contiguous and needs no gap
        // data.
        if (firstInterval == lastInterval)
        {
            // easy
            return normalizeCircular(new CasBuilder.MatchInfo(chromosomeIndex, // chromosome
                                                              chromosomePosition,
                                                              match.getFlags(), // flags
                                                              offset,
                                                              match.getQuality(),
                                                              match.getMatchData(),
                                                              1, // alignment number
                                                              1), // alignment count
                                     genome.chromosome(chromosomeIndex),
                                     subRegionWrapsAroundChromosome);
        }
        else
        {
            // complicated; extra intervals!
            int extraIntervalCount = lastInterval - firstInterval;
            // One entry per interval boundary the match crosses. endPositions holds the last
            // position of the earlier interval, and endOffsets holds the distance to the first
            // position of the next. With the example above that gives 149 and 300−149=151.
            int[] endOffsets = new int[extraIntervalCount];
            int[] endPositions = new int[extraIntervalCount];
            for (int i = 0; i < endOffsets.length; ++i)
            {
                final int nextIndex = firstInterval + i + 1;
                final int endOfNextInterval = region.getIntervalAt(nextIndex).getFirstPos().getMin();
                final int startOfPreviousInterval = region.getIntervalAt(nextIndex - 1).getLastPos().getMax();
                endPositions[i] = startOfPreviousInterval;
                if (endOfNextInterval > startOfPreviousInterval)
                {
                    endOffsets[i] = endOfNextInterval - startOfPreviousInterval;
                }
                else
                {
                    // A next interval that starts at or before the previous one ends is taken to
                    // cross the origin. With length 1000, previous end 990 and next start 10, the
                    // offset is 10+(1000−990)=20.
                    assert genome.chromosome(chromosomeIndex).isCircular();
                    endOffsets[i] = endOfNextInterval
                                    + (genome.chromosome(chromosomeIndex).getLength() - startOfPreviousInterval);
                }
            }
            return normalizeCircular(new CasBuilder.MatchInfo(chromosomeIndex, // chromosome
                                                              chromosomePosition,
                                                              match.getFlags(), // flags
                                                              offset,
                                                              match.getQuality(),
                                                              match.getMatchData(),
                                                              1, // alignment number
                                                              1, // alignment count
                                                              endPositions,
                                                              endOffsets),
                                     genome.chromosome(chromosomeIndex),
                                     subRegionWrapsAroundChromosome);
        }
    }

    /**
     * Applies only to circular chromosomes whose region did not wrap. If the reference position
     * minus the match start that CasTools reports for the data is negative, the match reaches
     * before position 0. In that case the copy made by adjustedReferencePosition with the
     * chromosome length is returned instead.
     */
    private static CasBuilder.MatchInfo normalizeCircular(CasBuilder.MatchInfo match, Chromosome chromosome, boolean wrapped)
    {
        if (wrapped || !chromosome.isCircular())
        {
            return match;
        }
        int matchStart = CasTools.getMatchStartPosition(match.getMatchData(), 0);

        if (match.getReferencePosition() - matchStart < 0)
        {
            // wrap around start of circular chromosome
            return match.adjustedReferencePosition(chromosome.getLength());
        }
        return match;
    }

    /**
     * Given a position in a region, returns the corresponding position on the chromosome.
     *
     * @param position position in transcript
     */
    public static int regionPosition(int position, Region region, boolean isIncludeEnd)
    {
        // r is the running end of region space. Example with intervals 100–149 and 300–349:
        // position 60 gives 300+(60−50)=310. Position 50 gives 300 when isIncludeEnd is true and
        // 100+50=150 when it is false, because the boundary then still counts as the first
        // interval.
        int r = 0;
        for (Iterator<Interval> it = region.iterator(); it.hasNext();)
        {
            Interval interval = it.next();
            r += interval.getMaxLength();
            if ((isIncludeEnd ? position < r : position <= r))
            {
                return interval.getFirstPos().getMin() + (position - (r - interval.getMaxLength()));
            }
        }
        throw new IllegalArgumentException("position " + position + " not within transcript");
    }
}
