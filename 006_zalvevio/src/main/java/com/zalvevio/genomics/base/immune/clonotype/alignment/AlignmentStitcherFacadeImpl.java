/*
 * Implements the facade by passing each call unchanged to the static methods of AlignmentStitcher,
 * holding no state of its own.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.genomics.base.immune.alignment.Alignment;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentStitcherFacade;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeReference;

import java.util.List;

public class AlignmentStitcherFacadeImpl implements AlignmentStitcherFacade {
    @Override
    public Alignment stitch(ClonotypeRead read, List<Alignment> alignments, ClonotypeReference reference) {
        return AlignmentStitcher.stitch(read, alignments, reference);
    }

    @Override
    public Alignment restitch(ClonotypeRead read, Alignment stichedAlignment, ClonotypeReference oldReference, ClonotypeReference newReference) {
        // Returns stichedAlignment itself when the references have the same contents, otherwise a
        // newly stitched alignment.
        return AlignmentStitcher.restitch(read, stichedAlignment, oldReference, newReference);
    }
}
