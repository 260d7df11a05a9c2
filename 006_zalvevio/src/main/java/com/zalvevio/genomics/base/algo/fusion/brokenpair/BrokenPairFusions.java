/*
 * Result of grouping broken pairs: the list of fusions, plus the number of pairs whose two ends
 * met and the number of ends whose mate was never recorded.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BrokenPairFusions implements Iterable<BrokenPairFusion> {

    /**
     * One shared instance returned by empty(); its list is the Collections empty list, which
     * rejects changes.
     */
    private static final BrokenPairFusions EMPTY = new BrokenPairFusions(Collections.<BrokenPairFusion>emptyList(), 0, 0);

    private final List<BrokenPairFusion> brokenPairs;
    private final int brokenPairCount;
    private final int unmatedCount;

    public BrokenPairFusions(List<BrokenPairFusion> brokenPairs, int brokenPairCount, int unmatedCount) {
        this.brokenPairs = brokenPairs;
        this.brokenPairCount = brokenPairCount;
        this.unmatedCount = unmatedCount;
    }

    /**
     * Both totals are zero, and the list is backed by the given array.
     */
    public BrokenPairFusions(BrokenPairFusion... brokenPairs) {
        this(Arrays.asList(brokenPairs), 0, 0);
    }

    public boolean isEmpty() {
        return brokenPairs.isEmpty();
    }

    /**
     * The number of broken pairs for which both ends were recorded.
     */
    public int getBrokenPairCount() {
        return brokenPairCount;
    }

    public int getUnmatedCount() {
        return unmatedCount;
    }

    public Iterator<BrokenPairFusion> iterator() {
        return brokenPairs.iterator();
    }

    public int getCount() {
        return brokenPairs.size();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<BrokenPairFusion> getBrokenPairs() {
        return brokenPairs;
    }

    public String toString() {
        return brokenPairs.size() + " broken pair fusions; " + brokenPairs;
    }

    public static BrokenPairFusions empty() {
        return EMPTY;
    }
}
