package com.zalvevio.api.genomics.base.rnaseq.match;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

public interface RnaSeqMatchInfoRemapper {

    /**
     * May return the same instance: the identity remapper returns its input untouched, so callers
     * should not rely on getting a new object.
     */
    RnaSeqMatchInfo withNewMatchCount(RnaSeqMatchInfo matchInfo, int newMatchCount);

    /**
     * Maps a {@code RnaSeqMatchInfo} from a transcript to a gene, by taking
     * into account the actual splicing of a region.
     *
     * @return a new matchInfo
     */
    RnaSeqMatchInfo remapTranscriptMatch(RnaSeqMatchInfo matchInfo, int totalMatchesFound, Genome genome, int chrIndex, Region region);
}
