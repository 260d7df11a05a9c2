package com.zalvevio.data.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Saved state of OrfBlastOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class OrfBlastOutputValue extends AbstractReferenceToBlastOutputValue {

    private static final long serialVersionUID = 1L;

    public Region orfRegion;
}
