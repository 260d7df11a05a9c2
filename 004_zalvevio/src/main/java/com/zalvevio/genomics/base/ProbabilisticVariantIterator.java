package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A "probabilistic" variant iterator. This builds the graph the same way as the simple iterator, but adds
 * probabilistic filtering steps that flag unlikely branching points on the graph.
 */
public class ProbabilisticVariantIterator extends AbstractVariantIterator {

    /** the error context to use */
    private ErrorContext errorContext;
    public static final int MODEL_ORDER = 5;

    /**
     * Sets up a Probabilistic iterator.
     * @param errorContext      the error context
     * @param start             the start position for this iterator (inclusive)
     * @param end               the end position for this iterator (exclusive)
     * @param parameters        the settings used by this iterator
     * @param filter            row filter.
     * @param maxDepth          the maximum depth to the supplied source allows
     * @param reference         the reference sequence to use
     * @param global            the global alignment to use internally
     * @param margin            the margin the subalignment should use
     * @param paired            whether the read set is paired
     * @param actMatches        the variants to use
     **/
    public ProbabilisticVariantIterator(final ErrorContext errorContext,
                                        final int start, final int end,
                                        final CombinedVariantParameters parameters,
                                        final Filter<MappingVariant> filter,
                                        final int maxDepth,
                                        final SymbolSource reference,
                                        final GlobalAlignment global,
                                        final int margin,
                                        final boolean paired,
                                        final List<MappingVariant> actMatches) {
        super(start, end, parameters, filter, maxDepth, reference, global, margin, paired, actMatches);
        this.errorContext = errorContext;
    }

    /**
     * This takes the observed sequence and the node and updates its posteriors as well as its neighbours.
     *
     * @param co the node graph to update.
     * @param ws the observed pattern to push posteriors for.
     * @param cp the positions of the observed symbols.
     * @param start the start of the segment.
     * @param end the end of the segment.
     */
    private void updateSegmentPosteriors(NodeGraph co, WildcardSequence ws, int[] cp, int start, int end) {
        // Each row hands out a total weight of 1 across the matched node and its neighbours, in
        // proportion to likelihood times frequency. Example: base 0.3 and one neighbour 0.1 give
        // counts of 0.75 and 0.25. When the total is 0, no counts change.
        final byte[] current = ws.getBytes();
        GraphNode base = co.getNode(ws);
        if (base != null) {
            double normalisation = this.computeLikelihood(current, cp, base) * base.getFrequency();
            for (final GraphNode child : base.getNeighbours()) {
                normalisation += this.computeLikelihood(current, cp, child) * child.getFrequency();
            }
            if(normalisation != 0.0) {
                // push probabilities forward
                base.addCount(this.computeLikelihood(current, cp, base) * base.getFrequency() / normalisation);
                for (final GraphNode child : base.getNeighbours()) {
                    child.addCount(this.computeLikelihood(current, cp, child) * child.getFrequency() / normalisation);
                }
            }
        } else {
            // No exact node: use the neighbours of the pattern and their neighbours.
            List<GraphNode> neighbours = co.getNeighbours(ws);
            // A node reached from several matches is summed once per path here and credited once
            // per path below, so the credits still total 1.
            double normalisation = 0.0;
            for (final GraphNode match : neighbours) {
                normalisation += this.computeLikelihood(current, cp, match) * match.getFrequency();
                for (GraphNode parent : match.getNeighbours()) {
                    normalisation += this.computeLikelihood(current, cp, parent) * parent.getFrequency();
                }
            }

            if(normalisation != 0.0) {
            // Now we push the results of the calls up the chain
                for (final GraphNode match : neighbours) {
                    match.addCount(this.computeLikelihood(current, cp, match) * match.getFrequency() / normalisation);
                    for (GraphNode parent : match.getNeighbours()) {
                        parent.addCount(this.computeLikelihood(current, cp, parent) * parent.getFrequency() / normalisation);
                    }
                }
            }
        }
    }

    /**
     * Computes the running likelihood of a specific call.
     * @param called the observed sequence
     * @param pos the observed sequence positions.
     * @param n the node to compute the likelihood for.
     * @return the likelihood for the above node/observation pair.
     */
    private double computeLikelihood(final byte[] called, final int pos[], final GraphNode n) {
        // Product over observed positions of the site model probability, where unknown
        // observations (-3) contribute a factor of 1. Example: two bases with probabilities 0.9
        // and 0.8 give 0.72, and an all-unknown row gives 1.0. The node pattern and pos must be at
        // least as long as called.
        final byte[] pte = n.getPattern().getBytes();
        double like = 1.0;
        for (int i = 0; i < called.length; ++i) {
            final byte e = called[i];
            // A node symbol above 3 is only compatible with an unknown observation, so any
            // observed base or deletion rules the node out.
            if (pte[i] > 3) { // node has an N
                if (e != -3) { // -3 marks an unknown symbol
                    return 0.0;
                }
            } else {
                if (e != -3) {
                    final SiteModel model = this.errorContext.getModel(pte[i], pos[i]);
                    if (e == -1) { // individual pattern has a deletion
                        like *= model.delProbability;
                    } else {
                        // Any other e is used directly as an index into nucProbabilities.
                        like *= model.nucProbabilities[e];
                    }
                }
            }
        }
        return like;
    }

    /**
     * Handles one row of the matrix for the current stage.
     */
    @Override
    protected void emitConsensus(byte[] co, int[] cp, boolean[] primaryRealRead, boolean[] secondaryRealRead) {
        // Stages run in order from 0 to 4, each a full pass of rows followed by finishColumn:
        // count patterns, estimate base frequencies, flag branch points, estimate group
        // frequencies, then call.
        final WildcardSequence ws = new WildcardSequence(co);
        final int stage = this.getStage();
        if (stage == 0) { // counting patterns
            this.patternCounts.add(ws, 1);
        } else if (stage == 1) { // estimating whole frequencies
            this.updateSegmentPosteriors(this.baseGroup, ws, cp, 0, this.columnCount);
        } else if (stage == 2) { // filtering graph branch points
            GraphNode base = this.baseGroup.getNode(ws);

            // Without an exact node, a row is used only when it has exactly one neighbour. Zero or
            // several neighbours leave it out of this stage.
            if (base == null) {
                List<GraphNode> neighbours = this.baseGroup.getNeighbours(ws);
                if (neighbours.size() == 1) { // We only have one neighbour so just check those
                    base = neighbours.get(0);
                }
            }
            if ((base != null) && !base.isFlagged()) {
                final double normalisation = this.computeLikelihood(co, cp, base) * base.getFrequency();
                double n2 = 0.0;
                for (final GraphNode child : base.getNeighbours()) {
                    n2 += this.computeLikelihood(co, cp, child) * child.getFrequency();
                }
                // nll1 adds the negative log of the node-or-neighbours mixture. A zero mixture
                // adds positive infinity.
                base.addNll1(-Math.log(normalisation + n2)); // ll for node or children
                final double z = n2;
                double ll; // ll for node only
                // With no neighbour likelihood, the node's nll2 term is set to positive infinity
                // directly.
                if (z == 0.0) {
                    ll = Double.POSITIVE_INFINITY;
                } else {
                    ll = -Math.log(z * base.getZScore());
                }
                base.addNll2(ll);
                for (final GraphNode child : base.getNeighbours()) {
                    // Once the base's nll1 is not finite, its neighbours stop getting updates from
                    // it.
                    if (!Double.isFinite(base.getNll1())) {
                        continue;
                    }
                    // A neighbour's nll1 uses its own term plus the base's term. Its nll2 uses
                    // only the base's term, scaled by the neighbour's z-score.
                    child.addNll1(-Math.log(this.computeLikelihood(co, cp, child) * child.getFrequency() + normalisation));
                    child.addNll2(-Math.log(normalisation * child.getZScore()));
                }
            }
        } else if (stage == 3) { // group frequencies
            // The row is cut into consecutive segments, one per group in group order, each
            // getAlphabetSize long. Example: sizes 3 and 2 give [0,3) and [3,5).
            int beg = 0;
            for (final NodeGraph m : this.groups) {
                final int sz = m.getAlphabetSize();
                final int fin = beg + sz;
                final WildcardSequence wls = new WildcardSequence(ws, beg, fin);
                // Fully unknown segments carry no evidence and are skipped.
                if (!wls.isFullyUnknown()) {
                    this.updateSegmentPosteriors(m, wls, cp, beg, fin);
                }
                beg = fin;
            }
        } else if (stage == 4) { // calling
            int beg = 0;
            // Maps are taken in step with groups, so alleleEntriesByGroup needs one map per group
            // in the same order.
            Iterator<Map<Sequence, Collection<VariantCallAccumulator>>> mapit = this.alleleEntriesByGroup.iterator();
            for (final NodeGraph ng : this.groups) {
                final Map<Sequence, Collection<VariantCallAccumulator>> amap = mapit.next();
                final int sz = ng.getAlphabetSize();
                final int fin = beg + sz;
                final WildcardSequence wls = new WildcardSequence(ws, beg, fin);
                final boolean[] pr = Arrays.copyOfRange(primaryRealRead, beg, fin);
                final boolean[] rr = Arrays.copyOfRange(secondaryRealRead, beg, fin);
                // tally is 0, 1 or 2: one for each of the primary and secondary flags set anywhere
                // in the segment.
                final int tally = (anyTrue(pr) ? 1 : 0) + (anyTrue(rr) ? 1 : 0);
                final int[] copos = Arrays.copyOfRange(cp, beg, fin);
                final byte[] realco = wls.getBytes();
                GraphNode base = null;
                if (!wls.isFullyUnknown()) {
                    // Update the posteriors
                    base = ng.getNode(wls);

                    if (base == null) {
                        List<GraphNode> neighbours = ng.getNeighbours(wls);
                        if (neighbours.size() == 1) { // We only have one neighbour so just check those
                            base = neighbours.get(0);
                        }
                    }
                    if ((base != null) && !base.isFlagged()) {
                        final double normalisation = this.computeLikelihood(realco, copos, base) * base.getFrequency();
                        double n2 = 0.0;
                        for (final GraphNode child : base.getNeighbours()) {
                            n2 += this.computeLikelihood(realco, copos, child) * child.getFrequency();
                        }
                        base.addNll1(-Math.log(normalisation + n2)); // ll for node or children
                        final double z = n2;
                        double ll; // ll for node only
                        if (z == 0.0) {
                            ll = Double.POSITIVE_INFINITY;
                        } else {
                            ll = -Math.log(z * base.getZScore());
                        }
                        base.addNll2(ll);
                        for (final GraphNode child : base.getNeighbours()) {
                            if (!Double.isFinite(base.getNll1())) {
                                continue;
                            }
                            child.addNll1(-Math.log(this.computeLikelihood(realco, copos,
                                    child) * child.getFrequency() + normalisation));
                            child.addNll2(-Math.log(normalisation * child.getZScore()));
                        }
                    }
                    ng.incrementUpdates();
                    ng.addTally(tally);
                }
                // Support and strand counts are recorded for every segment, fully unknown ones
                // included.
                this.recordGroupSupport(ng, wls, pr, rr);
                this.accumulateStrandCounts();
                if (base != null) {
                    if (!base.isFlagged()) { // unflagged node: its alleles get the full weight
                        // amap must hold an entry for each pattern looked up here, since a missing
                        // key makes the loop fail.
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
                    } else {
                        // A flagged node spreads the row over its unflagged neighbours by
                        // likelihood times frequency. tl also counts flagged neighbours, so the
                        // weights handed out can total less than 1.
                        double tl = 0.0;
                        GraphNode maxc = null;
                        double max = 0.0;
                        for (final GraphNode child : base.getNeighbours()) {
                            final double nll = this.computeLikelihood(realco, copos, child) * child.getFrequency();
                            if (nll > max) {
                                max = nll;
                                maxc = child;
                            }
                            tl += nll;
                        }
                        if(tl!=0.0) {
                            for (final GraphNode child : base.getNeighbours()) {
                                if (child.isFlagged()) {
                                    continue;
                                }
                                for (final VariantCallAccumulator entry : amap.get(child.getPattern())) {
                                    final double nll = this.computeLikelihood(realco, copos, child) * child.getFrequency() / tl;
                                    if(!wls.isUnknownBetween(entry.getRefStart(), entry.getRefEnd())) {
                                        this.scoreAllele(pr, rr, copos, entry, nll);
                                    }
                                }
                            }
                        }
                        // Start and end positions go only to the most likely neighbour, which may
                        // itself be flagged. On ties the first one found is kept.
                        if (maxc != null) {
                            for (final VariantCallAccumulator entry : amap.get(maxc.getPattern())) {
                                // add start and end positions for the most likely child
                                if(!wls.isUnknownBetween(entry.getRefStart(), entry.getRefEnd())) {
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
                } else if (!wls.isFullyUnknown()) { // no single node: weight the neighbours by frequency
                    final List<GraphNode> neighbours = ng.getNeighbours(wls);
                    GraphNode maxc = null;
                    double tl = 0.0;
                    double max = 0.0;
                    // Here the weights use frequency alone and ignore the observed symbols.
                    // Flagged neighbours are left out of both the total and the best pick.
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
                    // Positions go to the highest-frequency unflagged neighbour, without the
                    // unknown-span check used for scoring.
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
                beg = fin;
            }
        }
    }

    /**
     * Finishes the pass over the matrix for the current stage.
     */
    @Override
    protected void finishColumn() {
        final int stage = this.getStage();
        if (stage == 0) { // counting stage
            // Pattern counts from stage 0 build the base graph against the reference.
            this.baseGroup = new NodeGraph(this.patternCounts, new WildcardSequence(this.referenceBytes));
        } else if (stage == 1) {
            this.baseGroup.normalise();
        } else if (stage == 2) { // we are graph constructing, need to make a confidence check
            for (final GraphNode in : this.baseGroup.getNodes()) {
                // A node is flagged when nll2 is below nll1 + 1. Example: nll1 of 10 with nll2 of
                // 10.5 flags it, while nll2 of 11.5 does not.
                if ((in.getNll1() + 1) > in.getNll2()) {
                    in.markFlagged();
                }
            }
            // Flags must be set before the split, because stage 4 reads them when scoring.
            this.splitIntoGroups();
        } else if (stage == 3) {
            for (final NodeGraph m : this.groups) {
                m.normalise();
            }
            // Allele maps are built only after group frequencies are normalised, ready for the
            // calling pass.
            this.buildAlleleMaps();
        } else if (stage == 4) {
            this.callVariants(this.errorContext);
        }
    }

}
