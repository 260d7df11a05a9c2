/*
 * Contract for merging several alignments of one read against a reference into one, and for moving
 * an alignment from one reference to another.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import java.util.List;

public interface AlignmentStitcherFacade {
    Alignment stitch(ClonotypeRead read, List<Alignment> alignments, ClonotypeReference reference);
    Alignment restitch(ClonotypeRead read, Alignment alignment, ClonotypeReference fromReference, ClonotypeReference toReference);
}
