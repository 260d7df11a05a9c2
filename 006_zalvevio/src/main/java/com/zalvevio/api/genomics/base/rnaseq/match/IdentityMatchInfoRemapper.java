/*
 * Implements RnaSeqMatchInfoRemapper as a no-op: both methods return the RnaSeqMatchInfo they were
 * given, ignoring all other arguments. The class keeps no state, so the single shared instance
 * serves every caller.
 */
package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

public class IdentityMatchInfoRemapper implements RnaSeqMatchInfoRemapper {
    
    public static final RnaSeqMatchInfoRemapper IDENTITY_INSTANCE = new IdentityMatchInfoRemapper();

    @Override
    public RnaSeqMatchInfo withNewMatchCount(RnaSeqMatchInfo matchInfo, int newMatchCount) {
        return matchInfo;
    }

    @Override
    public RnaSeqMatchInfo remapTranscriptMatch(RnaSeqMatchInfo matchInfo, int matchCount, Genome genome, int chrIndex, Region region) {
        return matchInfo;
    }
    
}
