/*
 * Accumulates per-read tallies for an RNA-seq run. addCount and addInsertSize put values into
 * small array buffers that spill into frequency distributions, and addClassifiedCount adds counts
 * into per-HitLocation maps split by mapping type and by hit uniqueness. Getters read totals per
 * ReadType and location, or drain a buffer into its FrequencyDistribution.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.genomics.base.algo.rnaseq.rna.HitClassification.HitLocation;
import com.zalvevio.genomics.base.algo.rnaseq.rna.HitClassification.HitTypeInfo;

import java.util.EnumMap;

/**
 * Counts for RNA analysis reads.
 * <p>Read lengths are counted by mapping type (single/paired/broken), insert sizes are collected
 * into a distribution, and mapped reads are classified by hit location, separately for unique and
 * non-unique hits.</p>
 */
class RnaReadCounter {
    /**
     * Receives the values that addCount records for MappingType.SINGLE, and getSingleDistribution
     * drains it.
     */
    private final CountBuffer brokenPairCounts;
    private final CountBuffer pairedCounts;
    /**
     * Receives the values recorded for MappingType.BROKEN, and getBrokenDistribution drains it.
     */
    private final CountBuffer singleCounts;
    private final CountBuffer insertSizeCounts;
    /**
     * The Unflagged maps hold non-unique hits and the Flagged maps hold unique ones. The single
     * maps take only SINGLE mappings; the paired maps take every other type.
     */
    private final EnumMap<HitLocation, SingleInt> singleUnflaggedCounts;
    private final EnumMap<HitLocation, SingleInt> singleFlaggedCounts;
    private final EnumMap<HitLocation, SingleInt> pairedUnflaggedCounts;
    private final EnumMap<HitLocation, SingleInt> pairedFlaggedCounts;
    long totalReads = 0;
    int mappedReads = 0;
    int unmappedReads = 0;
    int readCount = 0;


    /**
     * Adds counts by mapping type for income counts
     */
    void addCount(AbstractRnaReference.MappingType type, int incomeCount) {
        switch (type) {
            case PAIRED:
                // The two adds mean that a pair recorded with value 7 raises bucket 7 by 2, and a
                // value of 150 goes into the overflow distribution twice.
                pairedCounts.add(incomeCount);
                pairedCounts.add(incomeCount); // we count the pair as two reads!!!
                break;
            case SINGLE:
                brokenPairCounts.add(incomeCount);
                break;
            case BROKEN:
                singleCounts.add(incomeCount);
                break;
            default:
                // Reached only by a MappingType constant not handled above; a null type throws
                // NullPointerException at the switch itself.
                throw new AssertionError("illegal type: " + type.toString());
        }
    }

    /**
     * Adds counts by mapping type classified by HitTypeInfo for income counts
     */
    void addClassifiedCount(AbstractRnaReference.MappingType type, HitTypeInfo hitTypeInfo, boolean singleForward, int incomeCount) {
        final HitLocation location = hitTypeInfo.toLocation(singleForward);
        final boolean unique = hitTypeInfo.isUnique();
        // PAIRED and BROKEN both fall through to the paired maps, so getFlaggedCount(PAIRED, ...)
        // includes broken pairs.
        if(type == AbstractRnaReference.MappingType.SINGLE) {
            if(unique) {
                // The get call never returns null, because newCountMap fills every location.
                singleFlaggedCounts.get(location).n += incomeCount;
            } else {
                singleUnflaggedCounts.get(location).n += incomeCount;
            }
        } else {
            if(unique) {
                pairedFlaggedCounts.get(location).n += incomeCount;
            }else {
                pairedUnflaggedCounts.get(location).n += incomeCount;
            }
        }
    }

    /**
     * Adds an insert size
     */
    void addInsertSize(int size) {
        insertSizeCounts.add(size);
    }

    /**
     * The mapping-type buffers hold 10 slots and the insert-size buffer 500; larger or negative
     * values go to each buffer's FrequencyDistribution.
     */
    public RnaReadCounter() {
        brokenPairCounts = new CountBuffer(10);
        pairedCounts = new CountBuffer(10);
        singleCounts = new CountBuffer(10);
        insertSizeCounts = new CountBuffer(500);

        singleUnflaggedCounts = newCountMap();
        singleFlaggedCounts = newCountMap();
        pairedUnflaggedCounts = newCountMap();
        pairedFlaggedCounts = newCountMap();
    }

    /**
     * TOTAL sums single and paired counts: 4 single plus 6 paired gives 10.
     */
    int getFlaggedCount(ReadType type, HitLocation location){
        switch (type) {
            case PAIRED:
                return pairedFlaggedCounts.get(location).n;
            case SINGLE:
                return singleFlaggedCounts.get(location).n;
            case TOTAL:
                return singleFlaggedCounts.get(location).n + pairedFlaggedCounts.get(location).n;
            default:
                throw new AssertionError("missing type: " + type);
        }
    }

    private int getUnflaggedCount(ReadType type, HitLocation location) {
        switch (type) {
            case PAIRED:
                return pairedUnflaggedCounts.get(location).n;
            case SINGLE:
                return singleUnflaggedCounts.get(location).n;
            case TOTAL:
                return singleUnflaggedCounts.get(location).n + pairedUnflaggedCounts.get(location).n;
            default:
                throw new AssertionError("missing type: " + type);
        }
    }

    int getTotalCount(ReadType type, HitLocation location) {
        return getUnflaggedCount(type, location) + getFlaggedCount(type, location);
    }

    enum ReadType {SINGLE, PAIRED, TOTAL}

    /**
     * Gives each HitLocation its own zeroed SingleInt, so every key is present and the counters
     * are never shared between maps.
     */
    private EnumMap<HitLocation, SingleInt> newCountMap() {
        final EnumMap<HitLocation, SingleInt> map = new EnumMap<>(HitLocation.class);
        for (HitLocation location : HitLocation.values()) {
            map.put(location, new SingleInt(0));
        }
        return map;
    }

    private static class CountBuffer {
        // size of buffer, values outside [0, size) are stored in the FrequencyDistribution
        final int size;
        // for each possible len, the number of times it occurs
        final int[] counts;
        // a distribution for values outside the buffer range
        final FrequencyDistribution overflow = new FrequencyDistribution();
        // true until the first count has been added
        boolean empty = true;

        private CountBuffer(int size) {
            this.size = size;
            this.counts = new int[size];
        }

        /**
         * Adds a count - uses the buffer if possible, else goes to a FrequencyDistribution
         */
        private void add(int len) {
            // With size 10, add(9) increments counts[9], while add(10) and add(-1) go to the
            // overflow distribution.
            if (len < 0 || len >= size) {
                overflow.add(len);
            } else {
                counts[len]++;
            }
            empty = false;
        }

        /**
         * Moves the buffered counts into the FrequencyDistribution and returns it
         */
        private FrequencyDistribution toDistribution() {
            // Each non-zero bucket is moved into the overflow distribution and then zeroed, so a
            // second call does not count values twice. The same FrequencyDistribution object is
            // returned each time and keeps absorbing later adds.
            for (int value = 0; value < size; value++) {
                final int n = counts[value];
                if (n > 0) {
                    overflow.add(value, n);
                    counts[value] = 0;
                }
            }
            return overflow;
        }

        private boolean isEmpty() {
            return empty;
        }
    }

    boolean hasPairedReads() {
        // Returns true as soon as any location has a positive paired total of unique and
        // non-unique hits; broken-pair classified counts also count here.
        for (HitLocation location : HitLocation.values()) {
            final int n = getTotalCount(ReadType.PAIRED, location);
            if (n > 0) {
                return true;
            }
        }
        return false;
    }

    boolean hasSingleReads() {
        for (HitLocation location : HitLocation.values()) {
            final int n = getTotalCount(ReadType.SINGLE, location);
            if (n > 0) {
                return true;
            }
        }
        return false;
    }

    boolean hasInsertSizes() {
        return insertSizeCounts.isEmpty();
    }

    public FrequencyDistribution getInsertSizeDistribution() {
        return insertSizeCounts.toDistribution();
    }

    public FrequencyDistribution getSingleDistribution() {
        return brokenPairCounts.toDistribution();
    }

    public FrequencyDistribution getPairedDistribution() {
        return pairedCounts.toDistribution();
    }

    public FrequencyDistribution getBrokenDistribution() {
        return singleCounts.toDistribution();
    }
}
