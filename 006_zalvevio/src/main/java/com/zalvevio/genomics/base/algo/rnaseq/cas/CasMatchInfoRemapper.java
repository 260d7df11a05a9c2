/*
 * Builds new CasBuilder.MatchInfo records for the RNA-seq remapping interface, either changing
 * only the match count or moving a transcript match onto a chromosome. Both methods cast the
 * incoming RnaSeqMatchInfo to CasBuilder.MatchInfo and return a fresh record instead of changing
 * the input. The class keeps no instance state, so the shared INSTANCE serves all callers.
 */
package com.zalvevio.genomics.base.algo.rnaseq.cas;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MatchRemappingTools;
import com.zalvevio.api.genomics.base.rnaseq.match.RnaSeqMatchInfoRemapper;

public class CasMatchInfoRemapper implements RnaSeqMatchInfoRemapper {

    /**
     * Fixed alignment number and count written into every transcript-remapped record, whatever the
     * original held.
     */
    private static final int ALIGNMENT_NUMBER = 1;
    private static final int ALIGNMENT_COUNT = 1;

    public static final CasMatchInfoRemapper INSTANCE = new CasMatchInfoRemapper();

    @Override
    public CasBuilder.MatchInfo withNewMatchCount(final RnaSeqMatchInfo matchInfo, final int newMatchCount) {
        // Throws ClassCastException for any other RnaSeqMatchInfo; every field except the match
        // count is copied across unchanged.
        final CasBuilder.MatchInfo orig = (CasBuilder.MatchInfo) matchInfo;
        return new CasBuilder.MatchInfo(
          orig.getReferenceNumber(),
          orig.getReferencePosition(),
          orig.getFlags(),
          newMatchCount,
          orig.getQuality(),
          orig.getMatchData(),
          orig.getAlignmentNumber(), orig.getAlignmentCount()
        );
    }

    @Override
    public CasBuilder.MatchInfo remapTranscriptMatch(final RnaSeqMatchInfo matchInfo, final int matchCount, final Genome genome, final int chrIndex, final Region region) {
        // The remapping supplies the gene start plus the gap positions and sizes that replace the
        // original placement on chrIndex.
        final MatchRemappingTools.MatchRemapping remapping = MatchRemappingTools.remapTranscriptMatch(matchInfo, region, chrIndex, genome);
        final CasBuilder.MatchInfo orig = (CasBuilder.MatchInfo) matchInfo;
        final CasBuilder.MatchInfo adjustedMatchInfo = new CasBuilder.MatchInfo(chrIndex, remapping.getGeneStart(),
            orig.getFlags(),
            matchCount,
            orig.getQuality(),
            orig.getMatchData(),
            ALIGNMENT_NUMBER,
            ALIGNMENT_COUNT,
            remapping.getGapPositions(),
            remapping.getGapSizes());
        return adjustedMatchInfo;
    }
}
