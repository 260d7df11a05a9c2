/*
 * Builds DNA multi-aligners by passing the match, mismatch and gap-open scores and the
 * region-combining flag straight to a MultiAligner that uses the default AlignmentContext.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerFactoryFacade;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerInterface;
import com.zalvevio.base.algo.alignment.AlignmentContext;

public class MultiAlignerFactoryImpl extends MultiAlignerFactoryFacade {
    public static final int UNOBFUSCATED = 0;

    @Override
    public MultiAlignerInterface createDNAMultiAligner(int match, int mismatch, int gapopen, boolean combine_regions) {
        return new MultiAligner(AlignmentContext.getDefault(), match, mismatch, gapopen, combine_regions);
    }
}
