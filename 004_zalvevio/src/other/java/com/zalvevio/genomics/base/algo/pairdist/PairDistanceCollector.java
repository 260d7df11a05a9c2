/*
 * Builds one insert-size frequency distribution per read source from mapping results. Each match
 * passed to postOutputObject is checked and filtered to complete pairs, and its insert size is
 * added to the distribution chosen by the read source id, which must be an Integer index below n.
 * Iteration returns the distributions in index order.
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
 * Collects insert size measurements by iterating over reads from which the
 * insert size can be measured.
 */
public final class PairDistanceCollector extends AbstractOutputDataHandler<CasMatchResult> implements Iterable<FrequencyDistribution> {
    private final List<FrequencyDistribution> distributions;

    /**
     * n must cover every read source id that will arrive; an id at or above n makes
     * distributions.get throw.
     */
    public PairDistanceCollector(int n) {
        distributions = new ArrayList<FrequencyDistribution>(n);
        for (int i = 0; i < n; i++) {
            distributions.add(new FrequencyDistribution());
        }
    }

    @Override
    public void postOutputObject(CasMatchResult result) {
        // Skip special case results: spliced reads
        for (int i = 0; i < result.getChildCount(); i++) {
	        // Any spliced child fails the whole collection with an exception rather than being
	        // passed over.
	        if (result.getMatchInfo(i) != null && result.getMatchInfo(i).isSplicedMatch())
		        throw new UnsupportedOperationException("Spliced reads should not be used for collecting paired distances");
        }

        // Only results with exactly two children are measured; single reads and other shapes are
        // ignored.
        if (result.getChildCount() != 2) {
            return;
        }
        CasBuilder.MatchInfo left = result.getMatchInfo(0);
        CasBuilder.MatchInfo right = result.getMatchInfo(1);
        // Both mates must have match info, and the left one must be marked paired; anything else
        // contributes nothing.
        if(left == null || right == null || !left.isPaired()) {
            return; // filtered match result
        }
        int source = (Integer)result.getReadSource().source;
        int insertSize = InsertSizeCalculator.insertSize(result);
        FrequencyDistribution distribution = distributions.get(source);

        distribution.add(insertSize);

    }

    @Override
    public Iterator<FrequencyDistribution> iterator() {
        return distributions.iterator();
    }
}
