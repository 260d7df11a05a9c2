/*
 * Static helpers that sort a read's matches into a detailed hit type and choose one representative
 * match. The two intergenic variants ask HitTypeTools for the intergenic candidates and return
 * UNMAPPED when there are none. They mark a single candidate as unique, and for several candidates
 * they pick one at random and mark it shared. The remaining helpers turn gene and transcript
 * uniqueness flags into hit types, or find a match's position in the original lists.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

import java.util.List;
import java.util.Random;
import java.util.Set;

final class AccurateHitTypeFinderStrategyTools {

    /**
     * Throws so that even reflective construction fails; the class only offers static methods.
     */
    private AccurateHitTypeFinderStrategyTools() {
        throw new AssertionError("Cannot instantiate utility class of static methods");
    }

    /**
     * Paired variant: each index from getIntergenic is used on both the left and the right list,
     * so the two lists are read position by position; the result records matchesLeft.size() as the
     * match count.
     */
    static final HitTypeTools.HitTypeInfo hitTypeInfoIntergenic(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight, RnaSeqExpressionBuilder builder, Random random) {
        List<Integer> intergenicIndexes = HitTypeTools.getIntergenic(matchesLeft, matchesRight, builder);
        if (intergenicIndexes.isEmpty()) {
            return new HitTypeTools.HitTypeInfo(HitTypeTools.HitTypeDetailed.UNMAPPED);
        }
        HitTypeTools.HitTypeDetailed type;
        RnaSeqMatchInfo matchLeft, matchRight;
        if (intergenicIndexes.size() == 1) {
            matchLeft = matchesLeft.get(intergenicIndexes.get(0));
            matchRight = matchesRight.get(intergenicIndexes.get(0));
            type = HitTypeTools.HitTypeDetailed.UNIQUE_INTERGENIC;
        }
        else {
            // With several candidates, one index is drawn uniformly and the same index selects
            // both mates, so left and right come from the same pair entry.
            int randomIndex = random.nextInt(intergenicIndexes.size());
            matchLeft = matchesLeft.get(intergenicIndexes.get(randomIndex));
            matchRight = matchesRight.get(intergenicIndexes.get(randomIndex));
            type = HitTypeTools.HitTypeDetailed.SHARED_INTERGENIC;
        }
        return new HitTypeTools.HitTypeInfo(type, matchesLeft.size(), matchLeft, matchRight);
    }

    /**
     * Single-end variant: getIntergenic returns the matches themselves, and the recorded count is
     * the size of the full list, not only the intergenic part.
     */
    static final HitTypeTools.HitTypeInfo hitTypeInfoIntergenic(List<? extends RnaSeqMatchInfo> matches, RnaSeqExpressionBuilder builder, Random random) {
        List<RnaSeqMatchInfo> intergenic = HitTypeTools.getIntergenic(matches, builder);
        if (intergenic.isEmpty()) {
            return new HitTypeTools.HitTypeInfo(HitTypeTools.HitTypeDetailed.UNMAPPED);
        }
        HitTypeTools.HitTypeDetailed type;
        RnaSeqMatchInfo match;
        if (intergenic.size() > 1) {
            match = HitTypeTools.random(random, intergenic);
            type = HitTypeTools.HitTypeDetailed.SHARED_INTERGENIC;
        }
        else {
            match = intergenic.get(0);
            type = HitTypeTools.HitTypeDetailed.UNIQUE_INTERGENIC;
        }
        return new HitTypeTools.HitTypeInfo(type, matches.size(), match);
    }

    /**
     * Searches the left lists first and uses the right lists only when the left lookup gives -1;
     * the result of the right lookup, including -1, is returned as it is.
     */
    static final int indexFromOriginalLists(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight, Random random, List<? extends RnaSeqMatchInfo> subMatchesLeft, List<? extends RnaSeqMatchInfo> subMatchesRight) {
        int i = HitTypeTools.indexFromOriginalList(subMatchesLeft, matchesLeft, random);
        if (i == -1) {
            i = HitTypeTools.indexFromOriginalList(subMatchesRight, matchesRight, random);
        }
        return i;
    }

    /**
     * Picks one of four combined types from two flags; e.g. uniqueGene=true and
     * uniqueTranscript=false gives UNIQUE_GENE_SHARED_TRANSCRIPT.
     */
    static final HitTypeTools.HitTypeDetailed getType(boolean uniqueGene, boolean uniqueTranscript) {
        return uniqueGene ? (uniqueTranscript ? HitTypeTools.HitTypeDetailed.UNIQUE_GENE_UNIQUE_TRANSCRIPT : HitTypeTools.HitTypeDetailed.UNIQUE_GENE_SHARED_TRANSCRIPT) : (uniqueTranscript ? HitTypeTools.HitTypeDetailed.SHARED_GENE_UNIQUE_TRANSCRIPT : HitTypeTools.HitTypeDetailed.SHARED_GENE_SHARED_TRANSCRIPT);
    }

    /**
     * More than one gene index gives SHARED_GENE; one or zero indexes, including an empty set,
     * give UNIQUE_GENE.
     */
    static HitTypeTools.HitTypeDetailed getHitTypeBasedOnGeneIndexes(Set<Integer> geneIndexes) {
        return geneIndexes.size() > 1 ? HitTypeTools.HitTypeDetailed.SHARED_GENE : HitTypeTools.HitTypeDetailed.UNIQUE_GENE;
    }
}
