/*
 * Builds a fusion name from two genomic breakpoints. hgvsNameFromPositionsAndTranscripts turns
 * each breakpoint into a transcript offset and an intronic flag. The private format overload then
 * picks between a plain pattern and one with an ins_ marker, and hands the plain case to the
 * package-level format. The first partner contributes the span from 1 to just before its offset,
 * and the second contributes the span from its offset to the end of its region.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;

public class HGVSWriter {
    
    /**
     * Plain pattern of gene{transcript}:r.begin_end for each partner, joined by an underscore;
     * e.g. ("A","T1",1,99,"B","T2",40,500) gives A{T1}:r.1_99_B{T2}:r.40_500.
     */
    static String format(
        String geneName1,
        String transcriptName1,
        int beginPos1,
        int endPos1,
        String geneName2,
        String transcriptName2,
        int beginPos2,
        int endPos2
    ) {

        return String.format(
            "%1$s{%2$s}:r.%3$d_%4$d_%5$s{%6$s}:r.%7$d_%8$d",
            geneName1,
            transcriptName1,
            beginPos1,
            endPos1,
            geneName2,
            transcriptName2,
            beginPos2,
            endPos2
        );
    }
    
    private static String format(
        String geneName1,
        String transcriptName1,
        int beginPos1,
        int endPos1,
        String geneName2,
        String transcriptName2,
        int beginPos2,
        int endPos2,
        boolean flankingintronicRegion
    ) {
        
        // Falls back to the plain pattern; the other branch differs only by the ins_ placed before
        // the second gene name.
        if(!flankingintronicRegion) {
            return format(
                geneName1, transcriptName1, beginPos1, endPos1,
                geneName2, transcriptName2, beginPos2, endPos2
            );
        }

        //NM_0234.1{OTHERSTUFF}:r.103_125_ins_ATG{intron}:r.1_50
        return String.format(
            "%1$s{%2$s}:r.%3$d_%4$d_ins_%5$s{%6$s}:r.%7$d_%8$d",
            geneName1,
            transcriptName1,
            beginPos1,
            endPos1,
            geneName2,
            transcriptName2,
            beginPos2,
            endPos2
        );
    }
    
    public static String hgvsNameFromPositionsAndTranscripts(
        String geneName1,
        String transcriptName1,
        int pos1,
        String geneName2,
        String transcriptName2,
        int pos2,
        int maxDistanceExon,
        Region transcriptRegion1,
        Region transcriptRegion2
    ) {
        
        int virtualPos1 = TranscriptUtils.findTranscriptOffset(pos1,
            transcriptRegion1, maxDistanceExon);
        boolean intronicLeft = TranscriptUtils.isIntronic(pos1,
            transcriptRegion1, maxDistanceExon);
        
        int virtualPos2 = TranscriptUtils.findTranscriptOffset(pos2,
            transcriptRegion2, maxDistanceExon);
        boolean intronicRight = TranscriptUtils.isIntronic(pos2,
            transcriptRegion2, maxDistanceExon);

        // The ins_ form is used when either breakpoint alone is intronic.
        boolean flankingIntronRegion = intronicLeft || intronicRight;

        // The left span ends one before virtualPos1, so an offset of 100 yields r.1_99; the right
        // span runs from virtualPos2 to the full size of transcriptRegion2.
        return format(
            geneName1, transcriptName1, 1, virtualPos1 - 1,
            geneName2, transcriptName2, virtualPos2, transcriptRegion2.getSize(),
            flankingIntronRegion
        );
    }
    
    
}
