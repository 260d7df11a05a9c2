/*
 * Describes the per-read data kept for a clonotype: its segment assignments and alignments per
 * segment type, the read, and a stitched alignment against the references. The static helper
 * narrows every data entry of merged clonotypes to the segment ids its clonotype now holds.
 */
package com.zalvevio.api.genomics.base.immune.output;

import com.zalvevio.api.genomics.base.immune.alignment.Alignment;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.merge.MergeableClonotype;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ClonotypeData {
    // Used to resolve the V/D/J assignment after merging
    public void restrictTo(SegmentType type, Collection<? extends SegmentId> segmentIds);
    public List<? extends SegmentId> getSegmentIds(SegmentType segmentType);
    public List<AlignmentWithScore> getAlignments(SegmentType segmentType);

    public ClonotypeRead getRead();
    public Alignment getStichedAlignment(ImmuneReferences refs);
    public List<String> getSegmentsIdsForStichedAlignment();

    /**
     * Changes the ClonotypeData entries in place and returns nothing. Clonotypes that keep the
     * default empty getClonotypeData are passed over without effect.
     */
    public static void resolveClonotypeDataForMergedClonotypes(Collection<? extends MergeableClonotype> clonotypes) {
        // iter over all clonotypes
        for(final MergeableClonotype c : clonotypes) {
            // map their types to the corresponding segmentid
            final Map<SegmentType, Collection<? extends SegmentId>> segmentIds = SegmentType.toMap(segmentType -> c.getSegmentIds(segmentType));
            // The map is filled before this loop, so every data entry of one clonotype is
            // restricted with the same segment ids for each type.
            for (final ClonotypeData clonotypeData : c.getClonotypeData()) {
                for (final Map.Entry<SegmentType, Collection<? extends SegmentId>> entry : segmentIds.entrySet()) {
                    clonotypeData.restrictTo(entry.getKey(), entry.getValue());
                }
            }
        }

    }
}
