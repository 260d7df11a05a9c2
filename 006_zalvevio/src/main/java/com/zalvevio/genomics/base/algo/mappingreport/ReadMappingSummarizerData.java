/*
 * Holds the running tallies of a read-mapping summary: many frequency distributions, a nucleotide
 * mapping, a paired-data flag and plain long counters, all public and mutable. combine folds a
 * second instance into this one field by field, so partial tallies built separately can be merged
 * into one total. clear empties the same objects in place so an instance can be refilled without
 * new allocations. Nothing here synchronizes access, so concurrent writes to one instance are not
 * guarded by this class.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;

public class ReadMappingSummarizerData {

    public final AlignmentCoverageDistributions distributions = new AlignmentCoverageDistributions();
    /**
     * This and the following FrequencyDistribution fields are final and created with the object;
     * clear empties them in place rather than replacing them, so a reference held elsewhere keeps
     * seeing the same instance after a reset.
     */
    public final FrequencyDistribution qualitiesForMatchesDistribution = new FrequencyDistribution();
    public final FrequencyDistribution qualitiesForMismatchesDistribution = new FrequencyDistribution();
    public final FrequencyDistribution matchAtReadPositionCounts = new FrequencyDistribution();
    public final FrequencyDistribution mismatchAtReadPositionCounts = new FrequencyDistribution();
    public final FrequencyDistribution insertionLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution deletionLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution readLengths = new FrequencyDistribution();
    public final FrequencyDistribution nonSpecificReadLengths = new FrequencyDistribution();
    public final FrequencyDistribution nonPerfectReadLengths = new FrequencyDistribution();
    public final FrequencyDistribution multiMatchCounts = new FrequencyDistribution();
    public final FrequencyDistribution mismatchCounts = new FrequencyDistribution();
    public final FrequencyDistribution pairedDistances = new FrequencyDistribution();
    public final FrequencyDistribution oneUnalignedEndForAllReadsLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution twoUnalignedEndsForAllReadsLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution oneUnalignedEndForSingleReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution twoUnalignedEndsForSingleReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution oneUnalignedEndForPairedReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution twoUnalignedEndsForPairedReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution threeUnalignedEndsForPairedReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution fourUnalignedEndsForPairedReadLengthDistribution = new FrequencyDistribution();
    public final FrequencyDistribution brokenPairWithCorrectOrientationDistances = new FrequencyDistribution();
    public final FrequencyDistribution brokenPairWithIncorrectOrientationDistances = new FrequencyDistribution();
    public final NucleotideMapping nucleotideMapping = new NucleotideMapping();
    /**
     * Primitive counters start at 0 and only grow through combine's plain addition; a sum past
     * Long.MAX_VALUE wraps to a negative value without any error, as Java long arithmetic does.
     */
    public long overlappingDisagreeingPositionCount;
    public long coveredPositionCount;
    /**
     * Defaults to false; once any merged part brings true it stays true until clear.
     */
    public boolean containsPairedData;
    public long forwardReadCount;
    public long reverseReadCount;
    public long readsInPairsCount;
    public long brokenReadsWithMateMappedToSameCount;
    public long brokenReadsWithMateMappedToOtherCount;
    public long brokenReadsWithMateMappedToNoneCount;
    public long unalignedEndPositionsCount;
    public long nonSpecificMatchesPositionsCount;

    /**
     * Merges by calling addAll on each matched FrequencyDistribution, add on the nucleotide
     * mapping, += on each counter and |= on the flag. For example, forwardReadCount 3 here and 5
     * in other gives 8, and containsPairedData false here with true in other gives true. A null
     * argument throws NullPointerException at the first dereference, before any field here has
     * changed.
     */
    public void combine(final ReadMappingSummarizerData other) {
        qualitiesForMatchesDistribution.addAll(other.qualitiesForMatchesDistribution);
        qualitiesForMismatchesDistribution.addAll(other.qualitiesForMismatchesDistribution);
        matchAtReadPositionCounts.addAll(other.matchAtReadPositionCounts);
        mismatchAtReadPositionCounts.addAll(other.mismatchAtReadPositionCounts);
        insertionLengthDistribution.addAll(other.insertionLengthDistribution);
        deletionLengthDistribution.addAll(other.deletionLengthDistribution);
        readLengths.addAll(other.readLengths);
        nonSpecificReadLengths.addAll(other.nonSpecificReadLengths);
        nonPerfectReadLengths.addAll(other.nonPerfectReadLengths);
        multiMatchCounts.addAll(other.multiMatchCounts);
        mismatchCounts.addAll(other.mismatchCounts);
        pairedDistances.addAll(other.pairedDistances);
        brokenPairWithCorrectOrientationDistances.addAll(other.brokenPairWithCorrectOrientationDistances);
        brokenPairWithIncorrectOrientationDistances.addAll(other.brokenPairWithIncorrectOrientationDistances);
        oneUnalignedEndForAllReadsLengthDistribution.addAll(other.oneUnalignedEndForAllReadsLengthDistribution);
        twoUnalignedEndsForAllReadsLengthDistribution.addAll(other.twoUnalignedEndsForAllReadsLengthDistribution);
        oneUnalignedEndForSingleReadLengthDistribution.addAll(other.oneUnalignedEndForSingleReadLengthDistribution);
        twoUnalignedEndsForSingleReadLengthDistribution.addAll(other.twoUnalignedEndsForSingleReadLengthDistribution);
        oneUnalignedEndForPairedReadLengthDistribution.addAll(other.oneUnalignedEndForPairedReadLengthDistribution);
        twoUnalignedEndsForPairedReadLengthDistribution.addAll(other.twoUnalignedEndsForPairedReadLengthDistribution);
        threeUnalignedEndsForPairedReadLengthDistribution.addAll(other.threeUnalignedEndsForPairedReadLengthDistribution);
        fourUnalignedEndsForPairedReadLengthDistribution.addAll(other.fourUnalignedEndsForPairedReadLengthDistribution);
        // Counters are summed with no overflow check, so merge order does not change the result
        // unless a sum wraps.
        overlappingDisagreeingPositionCount += other.overlappingDisagreeingPositionCount;
        coveredPositionCount += other.coveredPositionCount;
        forwardReadCount += other.forwardReadCount;
        reverseReadCount += other.reverseReadCount;
        readsInPairsCount += other.readsInPairsCount;
        brokenReadsWithMateMappedToSameCount += other.brokenReadsWithMateMappedToSameCount;
        brokenReadsWithMateMappedToOtherCount += other.brokenReadsWithMateMappedToOtherCount;
        brokenReadsWithMateMappedToNoneCount += other.brokenReadsWithMateMappedToNoneCount;
        unalignedEndPositionsCount += other.unalignedEndPositionsCount;
        nonSpecificMatchesPositionsCount += other.nonSpecificMatchesPositionsCount;
        // The nucleotide mapping is merged through its own add method, not field by field here.
        nucleotideMapping.add(other.nucleotideMapping);
        // OR rather than assignment, so the flag says whether any part merged so far had paired
        // data, and a later part with false cannot reset it.
        containsPairedData |= other.containsPairedData;
    }

    /**
     * Resets by calling clear on each FrequencyDistribution and on the nucleotide mapping, then
     * zeroing the counters and the flag; the objects themselves stay the same instances.
     */
    public void clear() {

        qualitiesForMatchesDistribution.clear();
        qualitiesForMismatchesDistribution.clear();
        matchAtReadPositionCounts.clear();
        mismatchAtReadPositionCounts.clear();
        insertionLengthDistribution.clear();
        deletionLengthDistribution.clear();
        readLengths.clear();
        nonSpecificReadLengths.clear();
        nonPerfectReadLengths.clear();
        multiMatchCounts.clear();
        mismatchCounts.clear();
        pairedDistances.clear();
        brokenPairWithCorrectOrientationDistances.clear();
        brokenPairWithIncorrectOrientationDistances.clear();
        oneUnalignedEndForAllReadsLengthDistribution.clear();
        twoUnalignedEndsForAllReadsLengthDistribution.clear();
        oneUnalignedEndForSingleReadLengthDistribution.clear();
        twoUnalignedEndsForSingleReadLengthDistribution.clear();
        oneUnalignedEndForPairedReadLengthDistribution.clear();
        twoUnalignedEndsForPairedReadLengthDistribution.clear();
        threeUnalignedEndsForPairedReadLengthDistribution.clear();
        fourUnalignedEndsForPairedReadLengthDistribution.clear();
        nucleotideMapping.clear();

        // Zero matches the default these long fields start with, so a cleared instance sums from
        // the same base as a freshly constructed one.
        overlappingDisagreeingPositionCount = 0;
        coveredPositionCount = 0;
        forwardReadCount = 0;
        reverseReadCount = 0;
        readsInPairsCount = 0;
        brokenReadsWithMateMappedToSameCount = 0;
        brokenReadsWithMateMappedToOtherCount = 0;
        brokenReadsWithMateMappedToNoneCount = 0;
        unalignedEndPositionsCount = 0;
        nonSpecificMatchesPositionsCount = 0;
        // Cleared last, so a following combine sets it again only if a newly merged part has
        // paired data.
        containsPairedData = false;
    }
}
