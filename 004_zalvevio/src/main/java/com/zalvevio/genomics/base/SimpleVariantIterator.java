package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A more "standard" variant iterator. All alleles at a given position have their frequency estimated and are given a
 * confidence score.
 */
public class SimpleVariantIterator extends AbstractVariantIterator {

    public static final int BASE_LEVEL = 2;

    /**
     * Sets up a Simple Iterator.
     * @param start             the start position for this iterator (inclusive)
     * @param end               the end position for this iterator (exclusive)
     * @param settings          the settings used by this iterator
     * @param filter            row filter.
     * @param ncalls            the maximum depth the supplied source allows
     * @param reference         the reference sequence to use
     * @param global            the global alignment to use internally
     * @param margin            the margin the subalignment should use
     * @param paired            whether the read set is paired
     * @param actMatches        the variants to use
     */
    public SimpleVariantIterator(final int start, final int end,
                                 final CombinedVariantParameters settings,
                                 final Filter<MappingVariant> filter,
                                 final int ncalls,
                                 final SymbolSource reference,
                                 final GlobalAlignment global,
                                 final int margin,
                                 final boolean paired,
                                 final List<MappingVariant> actMatches) {
        super(start, end, settings, filter, ncalls, reference, global, margin, paired, actMatches);
    }

    /**
     * Handles one row of the matrix for the current stage.
     */
    @Override
    protected void emitConsensus(final byte[] co, final int[] cp, final boolean[] primaryRealRead, final boolean[] secondaryRealRead) {
        final WildcardSequence ws = new WildcardSequence(co);
        // This iterator makes only two passes: count patterns, then call. No frequency estimation
        // or flagging pass runs.
        if (this.getStage() == 0) { // counting patterns
            this.patternCounts.add(ws, 1);
        } else if (this.getStage() == 1) { // calling
            int beg = 0;
            // One allele map per group, taken in the same order as groups.
            final Iterator<Map<Sequence, Collection<VariantCallAccumulator>>> mapit = this.alleleEntriesByGroup.iterator();
            for (final NodeGraph ng : this.groups) {
                final Map<Sequence, Collection<VariantCallAccumulator>> amap = mapit.next();
                final int sz = ng.getAlphabetSize();
                final int fin = beg + sz;
                final WildcardSequence wls = new WildcardSequence(ws, beg, fin);
                final boolean[] pr = Arrays.copyOfRange(primaryRealRead, beg, fin);
                final boolean[] rr = Arrays.copyOfRange(secondaryRealRead, beg, fin);
                final int tally = (anyTrue(pr) ? 1 : 0) + (anyTrue(rr) ? 1 : 0);
                // Fully unknown segments are skipped entirely, including tally and support, unlike
                // the probabilistic iterator.
                if (!wls.isFullyUnknown()) {
                    final GraphNode base = ng.getNode(wls);
                    ng.incrementUpdates(); // we update the group and tally anyway
                    ng.addTally(tally);
                    this.recordGroupSupport(ng, wls, pr, rr);
                    // A flagged exact node contributes no allele scores for this row.
                    if ((base == null) || !base.isFlagged()) {
                        final int[] copos = Arrays.copyOfRange(cp, beg, fin);
                        this.accumulateStrandCounts();
                        if (base != null) {
                            // An exact match gives its alleles full weight 1.0 and also records
                            // position counts.
                            for (final VariantCallAccumulator entry : amap.get(base.getPattern())) {
                                // for every possible call set we check if we are in poss
                                if(!wls.isUnknownBetween(entry.getRefStart(), entry.getRefEnd())) {
		                                this.scoreAllele(pr, rr, copos, entry, 1.0);
		                                // add start and end positions for the whole match
		                                for (final int sp : this.startPositions) {
		                                    entry.addStartPosition(sp);
		                                }
		                                for (final int ep : this.endPositions) {
		                                    entry.addEndPosition(ep);
		                                }
		                                entry.addPositionCounts(copos);
                               }
                            }
                        } else if (!wls.isFullyUnknown()) { // no single node: weight the neighbours by frequency
                            // Without an exact node, the row is spread over unflagged neighbours
                            // by frequency alone. The weights total 1 when any of them has nonzero
                            // frequency.
                            final List<GraphNode> neighbours = ng.getNeighbours(wls);
                            GraphNode maxc = null;
                            double tl = 0.0;
                            double max = 0.0;
                            for (final GraphNode child : neighbours) {
                                if (child.isFlagged()) {
                                    continue;
                                }
                                final double nll = child.getFrequency();
                                tl += nll;
                                if (nll > max) {
                                    max = nll;
                                    maxc = child;
                                }
                            }
                            for (final GraphNode child : neighbours) {
                                if (child.isFlagged()) {
                                    continue;
                                }
                                for (final VariantCallAccumulator entry : amap.get(child.getPattern())) {
                                    final double nll = child.getFrequency() / tl;
                                    if(!wls.isUnknownBetween(entry.getRefStart(), entry.getRefEnd())) {
                                        this.scoreAllele(pr, rr, copos, entry, nll);
                                    }
                                }
                            }
                            // Start and end positions go only to the highest-frequency unflagged
                            // neighbour. On ties the first one found is kept.
                            if (maxc != null) {
                                for (final VariantCallAccumulator entry : amap.get(maxc.getPattern())) {
                                    for (final int sp : this.startPositions) {
                                        entry.addStartPosition(sp);
                                    }
                                    for (final int ep : this.endPositions) {
                                        entry.addEndPosition(ep);
                                    }
                                }
                            }
                        }
                    }
                }
                beg = fin;
            }
        }
    }

    /**
     * Finishes the pass over the matrix for the current stage.
     */
    @Override
    protected void finishColumn() {
        if (this.getStage() == 0) { // counting stage
            // The graph, groups and allele maps are all built right after counting, since no
            // estimation pass comes in between.
            this.baseGroup = new NodeGraph(this.patternCounts, new WildcardSequence(this.referenceBytes));
            this.splitIntoGroups();
            this.buildAlleleMaps();
        } else if (this.getStage() == 1) {
            // This iterator uses no error model; the cast gives the null argument the ErrorContext
            // type.
            this.callVariants((ErrorContext) null);
        }
    }


}
