/*
 * Gathers read-pair distance histograms, one for each read file, from the match results posted to
 * it. Each posted match is first checked for spliced child matches, and any such match aborts
 * collection. A match that has exactly two matched children, and whose first child is paired, gets
 * its distance from PairDistanceCalculator. That distance is added to the distribution for its
 * read file. Iterating the collector returns the distributions in read-file index order.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects PairDistance statistics for various reads.
 */
public final class PairDistanceCollector extends AbstractOutputDataHandler<CasMatchResult>
        implements Iterable<FrequencyDistribution> {

    private static final String SPLICED_ERROR = "Spliced reads should not be used for collecting paired distances";

    /**
     * Indexed by read-file number, which comes from the match's read source; the size is fixed by
     * the constructor.
     */
    private final List<FrequencyDistribution> distanceDistributions;

    /**
     * One empty distribution per read file, so 3 files give indexes 0 to 2.
     */
    public PairDistanceCollector(final int numberOfReadFiles) {
        distanceDistributions = new ArrayList<FrequencyDistribution>(numberOfReadFiles);
        for (int i = 0; i < numberOfReadFiles; ++i) {
            distanceDistributions.add(new FrequencyDistribution());
        }

    }

    @Override
    public void postOutputObject(final CasMatchResult match) {
        // All children are scanned before anything is recorded, so a spliced match in any position
        // rejects the whole result; children with null match info are skipped.
        for (int i = 0; i < match.getChildCount(); ++i) {
            if (match.getMatchInfo(i) != null && match.getMatchInfo(i).isSplicedMatch()) {
                throw new UnsupportedOperationException(SPLICED_ERROR);
            }
        }
        // Results with one child, or more than two, are ignored without error.
        if (match.getChildCount() == 2) {
            final CasBuilder.MatchInfo info0 = match.getMatchInfo(0);
            final CasBuilder.MatchInfo info1 = match.getMatchInfo(1);
            if (info0 != null && info1 != null) {

                if (info0.isPaired()) {
                    // The source must be an Integer below the number of read files given to the
                    // constructor, or the cast or the list lookup throws.
                    final int readFileIndex = (Integer) match.getReadSource().source;
                    final int pairedDist = PairDistanceCalculator.calculatePairDist(match);
                    distanceDistributions.get(readFileIndex).add(pairedDist);

                }
            }
        }
    }

    public Iterator<FrequencyDistribution> iterator() {
        return distanceDistributions.iterator();
    }
}
