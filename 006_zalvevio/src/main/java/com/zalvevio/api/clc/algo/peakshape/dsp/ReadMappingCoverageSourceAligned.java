/*
 * Combines forward- and reverse-strand coverage of one chromosome into a single signal. For each
 * position it sums forward coverage read half a fragment before it and reverse coverage read half
 * a fragment after it. Each strand goes through its own normalizer.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.util.QuantileNormalization;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public class ReadMappingCoverageSourceAligned extends BoundlessDoubleSource {
    ReadMappingCoverageSourceFwd fwd;
    ReadMappingCoverageSourceRev rev;
    private final int halfFragmentSize;

    public ReadMappingCoverageSourceAligned(MatchList ml, Chromosome chr, PKSChIPSeqStats stats) {
        // Builds one normalizer per strand from the chromosome's coverage counts. The integer
        // division truncates odd fragment lengths, so 201 gives a shift of 100.
        this(ml, chr,
                QuantileNormalization.fromCounts(stats.getCoverageDistributionFwd(chr)),
                QuantileNormalization.fromCounts(stats.getCoverageDistributionRev(chr)),
                stats.getFragmentLength() / 2);
    }

    public ReadMappingCoverageSourceAligned(MatchList ml, Chromosome chr, PKSBoundedInputNormalizer normalizerFwd, PKSBoundedInputNormalizer normalizerRev, int halfFragmentSize) {
        super(chr, 0.0);
        fwd = new ReadMappingCoverageSourceFwd(ml, chr, normalizerFwd);
        rev = new ReadMappingCoverageSourceRev(ml, chr, normalizerRev);
        this.halfFragmentSize = halfFragmentSize;
    }

    @Override
    public void arrayCopyInner(final int srcOffset, final double[] dst, final int dstOffset, final int count) {
        // sum forward and reverse coverage, each shifted by half a fragment towards the center of the fragment
        double [] tmp = new double[count];
        // Forward values go straight into dst, while reverse values go into the scratch buffer so
        // they can be added afterwards. With halfFragmentSize 100, position 1000 becomes forward
        // coverage at 900 plus reverse coverage at 1100.
        fwd.arrayCopy(srcOffset - halfFragmentSize, dst, dstOffset, count);
        rev.arrayCopy(srcOffset + halfFragmentSize, tmp, 0, count);
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] += tmp[i];
        }
    }
}
