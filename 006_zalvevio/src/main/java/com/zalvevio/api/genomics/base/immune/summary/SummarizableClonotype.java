package com.zalvevio.api.genomics.base.immune.summary;

import com.zalvevio.api.genomics.base.immune.clonotype.ProductiveStatus;
import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.List;

/**
 * Defines a clonotype that works in the Clonotype Summary Table
 */
public interface SummarizableClonotype {
    // ========================================================================
    //
    // Count

    /**
     * Gets the count of the clonotype.
     *
     * @return The count.
     */
    int getCount();

    // ========================================================================
    //
    // Frequency

    /**
     * True if the frequency is defined
     *
     * @return True if defined
     */
    boolean hasFrequency();

    /**
     * Gets the frequency of this clonotype
     *
     * @return The frequency
     */
    double getFrequency();

    // ========================================================================
    //
    // Chain

    /**
     * Gets the chain for this clonotype
     *
     * @return The chain
     */
    ComparableChain getChain();

    // ========================================================================
    //
    // CDR3 length

    /**
     * Gets the CDR3 length
     *
     * @return The CDR3 length
     */
    int getCdr3Length();

    // ========================================================================
    //
    // Productive status

    /**
     * Gets the productive status of this clonotype
     *
     * @return The productive status
     */
    ProductiveStatus getProductiveStatus();

    // ========================================================================
    //
    // Segment usages

    /**
     * Get the segment IDs (V, D, or J) used for this clonotype. Can answer ambiguous segments.
     *
     * @return The segment Ids
     */
    Collection<? extends SegmentId> getSegmentIds(SegmentType segmentType);

    // ========================================================================
    //
    // Misc convenience

    /**
     * True if all the clonotypes have frequencies at the same time
     *
     * @return True if all have frequencies
     */
    static boolean hasFrequencies(Collection<? extends SummarizableClonotype> clonotypes) {
        // distinct reduces the flags to at most two values, and a single value means all
        // clonotypes agree.
        List<Boolean> hasFreqList = clonotypes.stream()
                .map(e -> e.hasFrequency())
                .distinct()
                .toList();
        // An empty collection gives an empty list and so false. A mix of true and false gives two
        // entries and also false.
        return hasFreqList.size() == 1 && hasFreqList.get(0);
    }

}
