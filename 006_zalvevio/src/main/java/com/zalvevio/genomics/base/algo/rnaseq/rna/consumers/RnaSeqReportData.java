/*
 * Accumulates per-run statistics for the RNA-Seq report: read counts split by hit type, by unique
 * versus shared and by single versus paired reads, optional UMI counts, and histograms of
 * multi-match counts and paired-end distances. Callers feed values through the add methods while
 * reads are processed, then read totals and distributions through the getters. Each histogram is a
 * small builder that tallies small values in an array and hands all other values straight to a
 * FrequencyDistribution, merging the array into it on flush. The UMI add methods work only when
 * the object was built with UMI counting on.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitType;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitTypeInfo;

import java.util.EnumMap;

/**
 * Helper class for RnaSeqReport, to keep track of various counts.
 *
 */
class RnaSeqReportData {

    /**
     * Tallies values 0 to size-1 in a plain int array and sends any other value, negative or too
     * large, directly to the wrapped FrequencyDistribution, so the common small values cost only
     * an array increment each.
     */
    private final static class FrequencyDistributionBuilder {

        private final int size;

        private final int[] counts;

        /**
         * Set by the first add and never cleared, not even by flush, so it tells whether any value
         * was ever recorded.
         */
        boolean empty = true;

        /**
         * Kept for the builder's whole life: out-of-range values land here at once, array counts
         * only when flush runs.
         */
        private final FrequencyDistribution fd = new FrequencyDistribution();
        private FrequencyDistributionBuilder(final int size) {
            this.size = size;
            counts = new int[size];
        }

        private void add(final int i) {
            if (i >= 0 && i < size) {
                counts[i]++;
            } else {
                fd.add(i);
            }
            empty = false;
        }

        /**
         * Moves every non-zero array count into fd and zeroes that slot, so a later flush adds
         * nothing twice and returns the same fd object. For example, with counts[3] = 7 the first
         * flush calls fd.add(3, 7), and the next flush sees counts[3] = 0.
         */
        private FrequencyDistribution flush() {
            for (int i = 0; i < size; i++) {
                int c = counts[i];
                if (c > 0) {
                    fd.add(i, c);
                    counts[i] = 0;
                }
            }
            return fd;
        }

        private boolean isEmpty() {
            return empty;
        }
    }

    private final FrequencyDistributionBuilder multiMatchCountSingle;

    private final FrequencyDistributionBuilder multiMatchCountPaired;

    private final FrequencyDistributionBuilder multiMatchCountBroken;

    private final FrequencyDistributionBuilder multiUmiCountSingle;

    private final FrequencyDistributionBuilder pairedEndDistribution;

    /**
     * One SingleInt per HitType, pre-filled by createEmpty so get never returns null; the Paired
     * maps also collect broken pairs.
     */
    private final EnumMap<HitType, SingleInt> countShared, countUnique, countSharedPaired, countUniquePaired;

    private final EnumMap<HitType, SingleInt> countUmiShared, countUmiUnique;

    /**
     * Fixed at construction; when false, both UMI add methods throw IllegalArgumentException
     * before touching any counter.
     */
    private final boolean countExpressionValuesFromUmis;

    public RnaSeqReportData(final boolean countFromUmis) {
        this.countExpressionValuesFromUmis = countFromUmis;
        this.multiMatchCountSingle = new FrequencyDistributionBuilder(10);
        this.multiMatchCountPaired = new FrequencyDistributionBuilder(10);
        this.multiMatchCountBroken = new FrequencyDistributionBuilder(10);
        this.multiUmiCountSingle = new FrequencyDistributionBuilder(10);
        // Multi-match and UMI histograms keep 0 to 9 in arrays; paired distances keep 0 to 499,
        // and larger or negative distances go straight into the distribution.
        this.pairedEndDistribution = new FrequencyDistributionBuilder(500);

        this.countShared = createEmpty();
        this.countUnique = createEmpty();
        this.countSharedPaired = createEmpty();
        this.countUniquePaired = createEmpty();

        this.countUmiShared = createEmpty();
        this.countUmiUnique = createEmpty();
    }

    boolean countExpressionValuesFromUmis() {
        return countExpressionValuesFromUmis;
    }

    /**
     * Totals for references, transcripts and genes.
     */
    long totalLengthReference = 0;

    int totalReferences = 0, totalTranscripts = 0, totalGenes = 0;

    /**
     * Routes how many places a read matched to the histogram for its read type; any other
     * ReadsType value is ignored.
     */
    void addMultiMatchCount(final ReadsType type, final int matchCount) {
        switch (type) {
            case BROKEN:
                multiMatchCountBroken.add(matchCount);
                break;
            case PAIRED:
                multiMatchCountPaired.add(matchCount);
                multiMatchCountPaired.add(matchCount);
                break;
            case SINGLE:
                multiMatchCountSingle.add(matchCount);
                break;
            default:
                break;
        }
    }

    /**
     * After the mode check, only single reads are recorded; other read types are silently dropped.
     */
    void addMultiUmiCount(final ReadsType type, final int matchCount) {
        if (!countExpressionValuesFromUmis) {
            throw new IllegalArgumentException("Cannot add UMI counts for non-UMI data");
        }
        switch (type) {
            case SINGLE:
                multiUmiCountSingle.add(matchCount);
                break;
            default:
                break;
        }
    }

    /**
     * Adds count to the unique or shared map chosen by info, under the hit type info gives for the
     * spliced flag; BROKEN and PAIRED share the paired maps, SINGLE uses the single maps, and
     * anything else is dropped.
     */
    void addMatchCount(final ReadsType type, final HitTypeInfo info, final boolean spliced, final int count) {
        final HitType hitType = info.getHitType(spliced);
        final boolean isUnique = info.isUnique();
        switch (type) {
            case BROKEN:
            case PAIRED:
                if (isUnique) {
                    countUniquePaired.get(hitType).n += count;
                } else {
                    countSharedPaired.get(hitType).n += count;
                }
                break;
            case SINGLE:
                if (isUnique) {
                    countUnique.get(hitType).n += count;
                } else {
                    countShared.get(hitType).n += count;
                }
                break;
            default:
                break;
        }
    }

    void addUmiCount(final ReadsType type, final HitTypeInfo info, final boolean spliced, final int count) {
        if (!countExpressionValuesFromUmis) {
            throw new IllegalArgumentException("Cannot add UMI counts for non-UMI data");
        }
        final HitType hitType = info.getHitType(spliced);
        boolean isUnique = info.isUnique();
        switch (type) {
            case SINGLE:
                if (isUnique) {
                    countUmiUnique.get(hitType).n += count;
                } else {
                    countUmiShared.get(hitType).n += count;
                }
                break;
            default:
                break;
        }
    }

    void addPairedDistance(final int distance) {
        pairedEndDistribution.add(distance);
    }

    /**
     * Types of tables.
     */
    enum ReportTableType {

        SINGLE, PAIRED, TOTAL
    };

    /**
     * TOTAL sums the single and paired tables; e.g. 5 unique single plus 3 unique paired (broken
     * pairs included) for one hit type gives 8.
     */
    int getUniqueCount(final ReportTableType report, final HitType type) {
        switch (report) {
            case PAIRED:
                return countUniquePaired.get(type).n;
            case SINGLE:
                return countUnique.get(type).n;
            case TOTAL:
                return countUnique.get(type).n + countUniquePaired.get(type).n;
            default:
                throw new IllegalArgumentException("missing type: " + report);
        }
    }

    private int getSharedCount(final ReportTableType report, final HitType type) {
        switch (report) {
            case PAIRED:
                return countSharedPaired.get(type).n;
            case SINGLE:
                return countShared.get(type).n;
            case TOTAL:
                return countShared.get(type).n + countSharedPaired.get(type).n;
            default:
                throw new IllegalArgumentException("missing type: " + report);
        }
    }

    /**
     * Shared plus unique for one table; hasPaired and hasSingle compare this with zero for each
     * hit type.
     */
    int getTotalCount(final ReportTableType report, final HitType type) {
        return getSharedCount(report, type) + getUniqueCount(report, type);
    }

    int getUniqueUmiCount(final HitType type) {
        return countUmiUnique.get(type).n;
    }

    private int getSharedUmiCount(final HitType type) {
        return countUmiShared.get(type).n;
    }

    int getTotalUmiCount(final HitType type) {
        return getUniqueUmiCount(type) + getSharedUmiCount(type);
    }

    /**
     * Every HitType gets its own zeroed counter, which the += updates in the add methods rely on
     * to avoid a null lookup.
     */
    private EnumMap<HitType, SingleInt> createEmpty() {
        EnumMap<HitType, SingleInt> map = new EnumMap<>(HitType.class);
        for (HitType ht : HitType.values()) {
            map.put(ht, new SingleInt(0));
        }
        return map;
    }

    /**
     * True as soon as any hit type has a non-zero paired total, which includes broken pairs since
     * they share the paired maps.
     */
    boolean hasPaired() {
        for(HitType ht : HitType.values()){
            if(getTotalCount(ReportTableType.PAIRED, ht) > 0) return true;
        }
        return false;
    }
    
    boolean hasSingle() {
        for(HitType ht : HitType.values()){
            if(getTotalCount(ReportTableType.SINGLE, ht) > 0) return true;
        }
        return false;
    }

    boolean hasPairedDistance() {
        return this.pairedEndDistribution.isEmpty();
    }

    /**
     * Each getter flushes its builder, so it returns the distribution with every value recorded so
     * far and can be called again without double counting.
     */
    public FrequencyDistribution getDistances() {
        return this.pairedEndDistribution.flush();
    }

    public FrequencyDistribution getMultiMatchCountSingle() {
        return multiMatchCountSingle.flush();
    }

    public FrequencyDistribution getMultiMatchCountPaired() {
        return multiMatchCountPaired.flush();
    }

    public FrequencyDistribution getMultiMatchCountBroken() {
        return multiMatchCountBroken.flush();
    }

    public FrequencyDistribution getMultiUmiCountSingle() {
        return multiUmiCountSingle.flush();
    }
}
