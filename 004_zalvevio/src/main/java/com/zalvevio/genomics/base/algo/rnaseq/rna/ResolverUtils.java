/*
 * Static helpers that reduce candidate alignments to one hit plus a hit category. When more than
 * one candidate survives, pair and single resolution pick one uniformly at random and report it as
 * shared. Exactly one candidate is reported as unique, and none is reported as unmapped.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;

import java.util.List;
import java.util.Random;
import java.util.Set;

final class ResolverUtils {

    /**
     * Candidates are the indices found by matchingIndices, and the same index selects both the
     * left and the right mate. The reported count is the size of the full left list.
     */
    static final HitResolver.HitTypeInfo resolvePair(final List<CasBuilder.MatchInfo> left, final List<CasBuilder.MatchInfo> right,
                                                     RnaReference reference, Random random) {
        final List<Integer> indices = HitResolver.matchingIndices(left, right, reference);
        if (indices.isEmpty()) {
            return new HitResolver.HitTypeInfo(HitResolver.HitType.UNMAPPED);
        }
        final MatchInfo matchedLeft;
        final MatchInfo matchedRight;
        final HitResolver.HitType type;
        if (indices.size() == 1) {
            matchedLeft = left.get(indices.get(0));
            matchedRight = right.get(indices.get(0));
            type = HitResolver.HitType.UNIQUE_INTERGENIC;
        } else {
            final int index = random.nextInt(indices.size());
            matchedLeft = left.get(indices.get(index));
            matchedRight = right.get(indices.get(index));
            type = HitResolver.HitType.SHARED_INTERGENIC;
        }
        return new HitResolver.HitTypeInfo(type, left.size(), matchedLeft, matchedRight);
    }

    /**
     * The reported count is the unfiltered matches size. For example, 4 matches of which 1 passes
     * the filter give a unique hit with count 4.
     */
    static final HitResolver.HitTypeInfo resolveSingle(List<MatchInfo> matches, RnaReference reference, Random random) {
        final List<MatchInfo> filtered = HitResolver.filterMatches(matches, reference);
        if (filtered.isEmpty()) {
            return new HitResolver.HitTypeInfo(HitResolver.HitType.UNMAPPED);
        }
        final MatchInfo mi;
        final HitResolver.HitType hitType;
        if (filtered.size() > 1) {
            mi = HitResolver.pickRandom(random, filtered);
            hitType = HitResolver.HitType.SHARED_INTERGENIC;
        } else {
            mi = filtered.get(0);
            hitType = HitResolver.HitType.UNIQUE_INTERGENIC;
        }
        return new HitResolver.HitTypeInfo(hitType, matches.size(), mi);
    }

    /**
     * The result is -1 only when both sides yield -1.
     */
    static final int resolveFallback(List<MatchInfo> left, List<MatchInfo> right, Random random,
                                     List<MatchInfo> miLeft, List<MatchInfo> miRight) {
        // Try the left mates first; use the right mates only when no left index was found
        int index = HitResolver.pickRandomIndex(miLeft, left, random);
        if (index == -1) {
            index = HitResolver.pickRandomIndex(miRight, right, random);
        }
        return index;
    }

    /**
     * Two-by-two table. For example, uniqueGene true with uniqueTranscript false gives
     * UNIQUE_GENE_SHARED_TRANSCRIPT.
     */
    static final HitResolver.HitType transcriptType(boolean uniqueGene, boolean uniqueTranscript) {
        return uniqueGene ?
                (uniqueTranscript ? HitResolver.HitType.UNIQUE_GENE_UNIQUE_TRANSCRIPT : HitResolver.HitType.UNIQUE_GENE_SHARED_TRANSCRIPT)
                : (uniqueTranscript ? HitResolver.HitType.SHARED_GENE_UNIQUE_TRANSCRIPT : HitResolver.HitType.SHARED_GENE_SHARED_TRANSCRIPT);
    }

    /**
     * More than one gene counts as shared, while an empty or single-element set counts as unique.
     */
    static HitResolver.HitType geneType(Set<Integer> genes) {
        return genes.size() > 1 ? HitResolver.HitType.SHARED_GENE : HitResolver.HitType.UNIQUE_GENE;
    }
}
