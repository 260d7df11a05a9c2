/*
 * Base for coverage sources over one chromosome backed by a match-list session. Values filled in
 * by the parent source are then passed one by one through the given normalizer.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;

public abstract class ReadMappingCoverageSource extends BoundlessDoubleSource {
    protected final MatchListSession mls;
    private final PKSBoundedInputNormalizer quantileNorm;

    protected ReadMappingCoverageSource(MatchListSession mls, Chromosome chr, PKSBoundedInputNormalizer normalizer) {
        super(chr, 0.0);
        this.mls = mls;
        this.quantileNorm = normalizer;
    }

    @Override
    public void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count) {
        // The parent fills dst first, and normalization is applied only afterwards. It covers just
        // the count entries starting at dstOffset.
        super.arrayCopy(srcOffset, dst, dstOffset, count);
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] = quantileNorm.normalize(dst[dstOffset + i]);
        }
    }


}
