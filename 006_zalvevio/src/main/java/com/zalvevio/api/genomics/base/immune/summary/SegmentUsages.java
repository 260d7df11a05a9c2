package com.zalvevio.api.genomics.base.immune.summary;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;

import java.util.Set;

/**
 * Contains the segment usages for clonotypes. This includes both segment usage with only one candidate segment
 * id (unambiguous by clonotype) and one candidate in several segment ids (ambiguous by clonotype).
 */
public class SegmentUsages {
    // Unambiguous and ambiguous usages for each gene ID
    private final MapOfCounts<SegmentId> segmentUsage;
    /**
     * The same segment id can appear in both maps if it is the sole candidate for some clonotypes
     * and one of several for others.
     */
    private final MapOfCounts<SegmentId> ambiguousSegmentUsage;

    /**
     * The maps are stored as given, without copying, so later changes made through the getters or
     * by the caller show up here.
     */
    public SegmentUsages(MapOfCounts<SegmentId> segmentUsage, MapOfCounts<SegmentId> ambiguousSegmentUsage) {
        this.segmentUsage = segmentUsage;
        this.ambiguousSegmentUsage = ambiguousSegmentUsage;
    }

    public MapOfCounts<SegmentId> getSegmentUsage() {
        return segmentUsage;
    }

    public MapOfCounts<SegmentId> getAmbiguousSegmentUsage() {
        return ambiguousSegmentUsage;
    }

    public boolean hasNonZeroCount() {
        return segmentUsage.hasNonZeroCount() || ambiguousSegmentUsage.hasNonZeroCount();
    }

    public Set<SegmentId> getReferenceSegmentIds() {
        // Covers unambiguous ids only. Ambiguous ids come from getAmbigousReferenceSegmentIds, and
        // the two sets may overlap.
        return segmentUsage.asMap().keySet();
    }

    public Set<SegmentId> getAmbigousReferenceSegmentIds() {
        return ambiguousSegmentUsage.asMap().keySet();
    }
}
