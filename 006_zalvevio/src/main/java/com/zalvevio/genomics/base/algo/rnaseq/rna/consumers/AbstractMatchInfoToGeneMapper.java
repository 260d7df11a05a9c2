/*
 * Maps RNA-seq match records to sets of gene and transcript indexes, using a strand setting fixed
 * at construction. Subclasses supply the per-match lookups, geneIndex and transcriptIndex, which
 * take an explicit strand. The public interface methods pass the stored strand to these lookups.
 * The list versions merge the per-match results into one HashSet and return an empty set for a
 * null or empty list. The list methods are final, so subclasses change behaviour only through the
 * per-match lookups.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

abstract class AbstractMatchInfoToGeneMapper implements MatchInfoToGeneMapper {

    /**
     * Strand passed to every per-match lookup made through the interface methods; it is set once
     * in the constructor.
     */
    protected final RnaSeqInterpreter.StrandSpecific strand;

    AbstractMatchInfoToGeneMapper(RnaSeqInterpreter.StrandSpecific strand) {
        this.strand = strand;
    }

    /**
     * Merges the gene indexes of all matches, so a gene hit by several matches appears once; e.g.
     * matches giving {3,5} and {5} yield {3,5}.
     */
    private Set<Integer> geneIndexes(List<? extends RnaSeqMatchInfo> matches, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair) {
        if (matches == null || matches.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Integer> geneIndexes = new HashSet<>();
        for (RnaSeqMatchInfo mi : matches) {
            geneIndexes.addAll(geneIndex(mi, strand, secondOfPair));
        }
        return geneIndexes;
    }

    abstract Set<Integer> geneIndex(RnaSeqMatchInfo mi, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair);

    abstract Optional<Integer> transcriptIndex(RnaSeqMatchInfo mi, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair);

    /**
     * Adds at most one transcript index per match, and a match whose lookup gives an empty
     * Optional adds nothing, so the result can be smaller than the list.
     */
    private Set<Integer> transcriptIndexes(List<? extends RnaSeqMatchInfo> matches, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair) {
        if (matches == null || matches.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Integer> indexes = new HashSet<>();
        for (RnaSeqMatchInfo mi : matches) {
            Optional<Integer> transcriptIndex = transcriptIndex(mi, strand, secondOfPair);
            transcriptIndex.ifPresent(x -> indexes.add(x));
        }
        return indexes;
    }

    @Override
    public Optional<Integer> transcriptIndex(RnaSeqMatchInfo mi, boolean secondOfPair) {
        return transcriptIndex(mi, this.strand, secondOfPair);
    }

    @Override
    public final Set<Integer> transcriptIndexes(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
        return transcriptIndexes(matches, this.strand, secondOfPair);
    }

    @Override
    public Set<Integer> geneIndex(RnaSeqMatchInfo mi, boolean secondOfPair) {
        return geneIndex(mi, strand, secondOfPair);
    }

    @Override
    public final Set<Integer> geneIndexes(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
        return geneIndexes(matches, strand, secondOfPair);
    }
}
