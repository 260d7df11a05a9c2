package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for remapping matches. Eg. converting matches to splicing regions.
 *
 */
public final class MatchRemappingTools {

    /**
     * Gene-level placement of a match: the start, plus one gap position and size for each interval
     * boundary the match crosses. Both arrays are null when the match stays within one interval.
     * The arrays are stored and returned as given, not copied, so holders share them.
     */
    public static class MatchRemapping {

        private final int geneStart;
        private final int[] gapPositions;
        private final int[] gapSizes;

        public MatchRemapping(int geneStart, int[] gapPositions, int[] gapSizes) {
            this.geneStart = geneStart;
            this.gapPositions = gapPositions;
            this.gapSizes = gapSizes;
        }

        public int getGeneStart() {
            return geneStart;
        }

        public int[] getGapPositions() {
            return gapPositions;
        }

        public int[] getGapSizes() {
            return gapSizes;
        }

    }

    /**
     * Maps a {@code RnaSeqMatchInfo} from a transcript to a gene, by taking
     * into account the actual splicing of a region.
     *
     * This method returns data values potentially needed for recreating a
     * {@code RnaSeqMatchInfo}, but in the context of a gene: the gene start position and the gaps.
     *
     * @return the gene start, and the gap positions and sizes (null if the match lies within one interval)
     */
    public static MatchRemappingTools.MatchRemapping remapTranscriptMatch(RnaSeqMatchInfo orig, Region region, int chrIndex, Genome genome) {
        Chromosome chromosome = genome.chromosome(chrIndex);

        // recreating a transcript match will often need mapping positions onto where the match is in the gene, instead of
        // where it is in the matched transcript
        int matchStartPosition = orig.getReferenceStartPosition();
        int matchEndPosition = orig.getReferenceEndPosition();

        int basesOfMatchCovered = 0;
        int basesOfTranscriptCovered = 0;
        int geneStart = 0;
        int indexOfMatchStartInterval = 0;
        int indexOfMatchEndInterval = 0;

        // number of times the region has wrapped around the chromosome, recorded per interval
        List<Integer> intervalIndexWrapAmount = new ArrayList<>();
        int currentWrapAmount = 0;
        int previousRegionStart = 0;
        int currentIndex = 0;

        // Walks the intervals in order, keeping a running transcript length. The loop stops at the
        // interval holding the match end, so later intervals are never read.
        ITERATING_FOR_BOTH_VALUES:
        for (Interval interval : region) {
            int end = interval.getLastPos().getMax();

            // A wrap is counted when this interval ends before the previous interval began.
            if (end < previousRegionStart) {//we wrapped around
                currentWrapAmount++;
            }

            int previousBasesOfTranscriptCovered = basesOfTranscriptCovered;
            // This interval covers transcript positions from previousBasesOfTranscriptCovered up
            // to, but not including, basesOfTranscriptCovered. For example, lengths 50 then 30
            // give 0 to 50 and 50 to 80.
            basesOfTranscriptCovered += interval.getMaxLength();

            // Example: an interval ending at 149 that covers transcript bases 0 to 50, with a
            // match start of 10, leaves 40 bases and gives a geneStart of 109.
            if (matchStartPosition >= previousBasesOfTranscriptCovered && matchStartPosition < basesOfTranscriptCovered) {
                // match start falls in this mapping interval, so start the process of calculating match coverage
                basesOfMatchCovered = basesOfTranscriptCovered - matchStartPosition;
                // geneStartPosition is calculated based on distance to the end of the interval rather than distance from the start
                // to prevent error when dealing with intervals length > 1
                geneStart = end - basesOfMatchCovered;

                if (chromosome.isCircular()) {

                    // add whole chromosome lengths until the start, less the match start offset, is no longer negative
                    int unalignedEndStartLength = orig.getMatchStartPosition();
                    while (geneStart + chromosome.getLength() * currentWrapAmount - unalignedEndStartLength < 0) {
                        currentWrapAmount++;
                    }

                    // Example: with a chromosome length of 1000, a geneStart of -30 and a match
                    // start offset of 0, the loop raises the wrap to 1 and geneStart becomes 970.
                    // The raised wrap count also carries into every later interval.
                    geneStart += chromosome.getLength() * currentWrapAmount;
                }

                indexOfMatchStartInterval = currentIndex;
            }

            // Recorded after the start check so the start interval keeps any wrap added above. By
            // the time the gap loop runs, an entry exists for every interval from the start up to
            // the end.
            intervalIndexWrapAmount.add(currentWrapAmount);

            // The end test excludes the lower bound and includes the upper bound, so a match
            // ending exactly on a boundary belongs to the earlier interval.
            if (matchEndPosition > previousBasesOfTranscriptCovered && matchEndPosition <= basesOfTranscriptCovered) {
                // if we're inside this if, record this as this match's endInterval and break out.
                // We have everything we need
                indexOfMatchEndInterval = currentIndex;
                break ITERATING_FOR_BOTH_VALUES;
            }

            // Updated only after the end check, so each interval is compared with the start of the
            // interval before it.
            previousRegionStart = interval.getFirstPos().getMin();

            currentIndex++;
        }

        if (indexOfMatchStartInterval == indexOfMatchEndInterval) {
            // if the indeces are the same, there are no separate mapping intervals
            return new MatchRemapping(geneStart, null, null);
        }

        // One gap per boundary between the start and end intervals; for example, start 1 and end 3
        // give two gaps.
        int[] gapPositions = new int[indexOfMatchEndInterval - indexOfMatchStartInterval];
        int[] gapSizes = new int[gapPositions.length];
        for (int gapIndex = 0; gapIndex < gapPositions.length; gapIndex++) {
            int intervalIndex = gapIndex + indexOfMatchStartInterval + 1;

            int startOfThisInterval = region.getIntervalAt(intervalIndex).getFirstPos().getMin();
            int endOfLastInterval = region.getIntervalAt(intervalIndex - 1).getLastPos().getMax();

            gapPositions[gapIndex] = endOfLastInterval;
            // The previous interval's end, shifted by whole chromosome lengths for the wraps
            // recorded at that interval.
            gapPositions[gapIndex] += chromosome.getLength() * intervalIndexWrapAmount.get(intervalIndex - 1);

            // for "roll-over" splicing regions, the gap runs from the last interval to the chromosome end
            // and on from the chromosome start to the next interval
            if (startOfThisInterval > endOfLastInterval) {
                // Example: a previous end of 149 and a next start of 200 give a gap of 51.
                gapSizes[gapIndex] = startOfThisInterval - endOfLastInterval;
            } else {
                // Example: a length of 1000, a previous end of 950 and a next start of 20 give 20
                // + 50 = 70.
                gapSizes[gapIndex] = startOfThisInterval + (chromosome.getLength() - endOfLastInterval);
            }
        }

        return new MatchRemapping(geneStart, gapPositions, gapSizes);
    }
}
