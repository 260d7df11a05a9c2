/*
 * Callback that receives one cytosine call at a time, with its methylation context, strand,
 * methylation flag, read and sequenced positions, and reference span.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContext;

public interface CytosineCallback {
    void onCytosine(MethylationContext context, int contextIndex, Region.Strand strand,
            boolean isMethylation, int sequencedPosition, int readPosition, int referenceStart, int referenceEnd);

}
