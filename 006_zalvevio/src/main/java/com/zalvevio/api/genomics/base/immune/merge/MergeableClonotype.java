package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.genomics.base.immune.output.ClonotypeData;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

/**
 * This is the view of a clonotype used by merging. Two clonotypes count as the same when their
 * CDR3, chain and per-segment-type id lists match.
 */
public interface MergeableClonotype {
    public double getWeight();
    public default Collection<? extends ClonotypeData> getClonotypeData() {
        return List.of();
    }

    public Chain getChain();

    public String getCdr3();

    /**
     * By default this returns null rather than an empty array, so callers must handle clonotypes
     * without quality scores.
     */
    public default double[] getCdr3AvgQualityScores() {
        return null;
    }

    /** Get a list of segmentIds for the different segments of this clonotype.
     *
     * @param segmentType The segment type to get segmentids for
     * @return The list of segmentids for that segment type
     */
    public List<? extends SegmentId> getSegmentIds(SegmentType segmentType);

    /**
     * Get the original list of segmentIds for the given segmentType, before any merging.
     * The default implementation is identical to getSegmentIds.
     *
     * @param segmentType The segment type to get segmentids for
     * @return The original list of segmentids for that segment type
     */
    public default List<? extends SegmentId> getOriginalSegmentIds(SegmentType segmentType) {
        return getSegmentIds(segmentType);
    }

    /**
     * Get the (possibly) adjusted list of segmentIds for the given segmentType, after any merging.
     * 
     * @param segmentType The segment type to get segmentids for
     * @return The potentially adjusted list of segmentids for that segment type
     */
    public default List<? extends SegmentId> getUpdatedSegmentIds(SegmentType segmentType) {
        return getSegmentIds(segmentType);
    }

    /**
     * This compares the segment ids after any merging adjustments.
     */
    public default <C extends MergeableClonotype> boolean isTheSameAsUpdated(C otherClonotype) {
        return isTheSameAs(this, otherClonotype, MergeableClonotype::getUpdatedSegmentIds);
    }

    /**
     * This compares the segment ids from before merging.
     */
    public default <C extends MergeableClonotype> boolean isTheSameAsOriginal(C otherClonotype) {
        return isTheSameAs(this, otherClonotype, MergeableClonotype::getOriginalSegmentIds);
    }
    
    /**
     * Weight and clonotype data are ignored in this comparison. A null CDR3 on c1 throws
     * NullPointerException. Segment lists are compared with List.equals, so order matters.
     */
    private static <C extends MergeableClonotype> boolean isTheSameAs(C c1, C c2, BiFunction<C,SegmentType,List<? extends SegmentId>> getter) {
        if ( !c1.getCdr3().equals(c2.getCdr3()) ) {
            return false;
        }
        Chain chain = c1.getChain();
        if ( !chain.equals(c2.getChain()) ) {
            return false;
        }
        // Only the segment types of the shared chain are compared, and types outside that chain
        // may differ.
        for ( SegmentType segmentType: chain.getSegmentTypes() ) {
            List<? extends SegmentId> segmentId1 = getter.apply(c1, segmentType);
            List<? extends SegmentId> segmentId2 = getter.apply(c2, segmentType);
            if ( !segmentId1.equals(segmentId2) ) {
                return false;
            }
        }
        return true;
    }
}
