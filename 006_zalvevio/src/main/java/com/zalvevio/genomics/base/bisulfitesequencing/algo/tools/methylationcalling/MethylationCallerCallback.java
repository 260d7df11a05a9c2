/*
 * Callback that MethylationCallerAlgo hands to MethylationCaller for each context. Each call
 * carries a site's context, position and strand, whether its main context matches, and its total,
 * strand, context and methylated coverage.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;

public interface MethylationCallerCallback {

    void callback(MethylationContext methylationContext,
                  int mainPosition,
                  Region.Strand strand,
                  boolean isMainContextPositive,
                  int totalCoverage,
                  int strandCoverage,
                  int contextCoverage,
                  int methylatedCoverage);
}
