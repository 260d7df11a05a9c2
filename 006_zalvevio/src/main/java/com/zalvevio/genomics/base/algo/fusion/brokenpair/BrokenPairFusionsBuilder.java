/*
 * Pairs up broken pair ends by pair id and counts how many pairs share the same two end locations.
 * recordBrokenPairEnd parks the first end of each pair until its mate arrives, then counts the
 * pair under an ordered key. finish turns the counts into BrokenPairFusion objects and reports the
 * ends still waiting as unmated.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.genomics.genomics.base.fusion.util.CountMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.CompareToBuilder;

class BrokenPairFusionsBuilder {

    private final CountMap<Pair<BrokenPairEndKey, BrokenPairEndKey>> pairCounts;
    /**
     * Holds only ends whose mate has not been seen yet.
     */
    private final Map<String, BrokenPairEndKey> pairToFirstEnd;
    private int brokenPairCount;

    public BrokenPairFusionsBuilder() {
        this.pairCounts = new CountMap<Pair<BrokenPairEndKey, BrokenPairEndKey>>();
        this.pairToFirstEnd = new HashMap<String, BrokenPairEndKey>();
        this.brokenPairCount = 0;
    }

    public void recordBrokenPairEnd(String pairId, BrokenPairEndKey key) {
        BrokenPairEndKey mateKey = pairToFirstEnd.get(pairId);
        if (mateKey != null) {
            Pair<BrokenPairEndKey, BrokenPairEndKey> pairKey = createPairKey(mateKey, key);
            pairCounts.increment(pairKey);
            // Removing the entry means a third end with the same id starts a new pending entry
            // rather than pairing again.
            pairToFirstEnd.remove(pairId);
            brokenPairCount++;
        } else {
            pairToFirstEnd.put(pairId, key);
        }
    }

    public BrokenPairFusions finish() {
        List<BrokenPairFusion> pairs = new ArrayList<BrokenPairFusion>();

        Collection<Pair<BrokenPairEndKey, BrokenPairEndKey>> keys = pairCounts.getKeys();
        for (Pair<BrokenPairEndKey, BrokenPairEndKey> key : keys) {
            int count = pairCounts.getCount(key);

            BrokenPairEndKey lhsKey = key.left();
            BrokenPairEndKey rhsKey = key.right();
            pairs.add(new BrokenPairFusion(lhsKey, rhsKey, count));
        }

        // Ends still parked at this point never met their mate.
        int unmatedCount = pairToFirstEnd.size();
        return new BrokenPairFusions(pairs, brokenPairCount, unmatedCount);
    }

    /**
     * Orders the two ends so that A-with-B and B-with-A produce the same key and are counted
     * together; keys that compare equal keep their given order.
     */
    private static Pair<BrokenPairEndKey, BrokenPairEndKey> createPairKey(BrokenPairEndKey first, BrokenPairEndKey second) {
        final BrokenPairEndKey lhs;
        final BrokenPairEndKey rhs;

        if (compareByArbitraryOrder(first, second) <= 0) {
            lhs = first;
            rhs = second;
        } else {
            lhs = second;
            rhs = first;
        }

        return Pair.of(lhs, rhs);
    }

    private static int compareByArbitraryOrder(BrokenPairEndKey first, BrokenPairEndKey second) {
        // Chromosome names compare as strings, so "chr10" sorts before "chr2"; the result only
        // serves to make pair keys symmetric.
        return new CompareToBuilder()
                .append(first.getChromosome().getName(), second.getChromosome().getName())
                .append(first.getStartPosition(), second.getStartPosition())
                .append(first.getEndPosition(), second.getEndPosition())
                .toComparison();
    }
}
