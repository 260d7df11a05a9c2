/*
 * Receives the parts of one clonotype through separate calls, with endClonotype closing it. Every
 * method defaults to doing nothing, so an implementation overrides only the parts it records.
 */
package com.zalvevio.api.genomics.base.immune.output;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.immune.clonotype.ProductiveStatus;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.references.SimpleSegmentId;

import java.util.List;

public interface ClonotypeReceiver {
    default void cdr3(byte[] cdr3Symbols) {}
    default void cdr3QualityScores(byte[] cdr3QualityScores) {}

    /** The identifed {@link Chain chain} of this clonotype.
     *
     * @param chain The chain
     */
    default void chain(Chain chain) {}
    /**
     * This is called once per segment type; nothing in the interface enforces an order among these
     * calls before endClonotype.
     */
    default void segmentIds(SegmentType segmentType, List<? extends SimpleSegmentId> segmentIds) {}
    default void aminoAcid(String aminoAcidString) {}

    default void productiveStatus(ProductiveStatus productiveStatus) {}

    default void sequence(BasicSequence bs, ClonotypeData data) {}
    default void sequenceMate(BasicSequence bs, ClonotypeData data) {}

    // Marks the end of the current clonotype
    default void endClonotype() {}
}
