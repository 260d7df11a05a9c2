/*
 * Treats every chromosome as one plus-strand locus spanning its full length, with no genes or
 * transcripts. addChromosome is the only call that builds state; feature and chromosome-boundary
 * calls do nothing. Match lookups answer straight from the reference number.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class SingleStrandIndex extends AbstractRnaReference {
    /**
     * Locus number for the next addChromosome call, so loci follow call order.
     */
    private int chromosomeIndex = 0;

    SingleStrandIndex(Genome genome, ReferenceSettings settings, RnaSeqInterpreter interpreter, int count) {
        super(genome, settings, interpreter, count);
    }

    @Override
    public void startChromosome(int chromosomeNumber) {
    }

    @Override
    public void addChromosome(Chromosome chromosome) {
        Region region = new Region(0, chromosome.getLength(), Region.Strand.PLUS);
        super.addLocus(this.chromosomeIndex, chromosome.getName(), region, (Feature)null);
        ++this.chromosomeIndex;
    }

    @Override
    public void addFeature(Feature feature) {
    }

    @Override
    public boolean removeFeature(Feature feature) {
        return false;
    }

    @Override
    public void endChromosome() {
    }

    /**
     * Returns the reference number itself when the strand rule accepts a plus-strand hit. That
     * number equals the locus number if chromosomes were added in reference order.
     */
    @Override
    public Set<Integer> positionsOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        return (Set)(specific.rightStrand(Region.Strand.PLUS, match.isReversed(), secondRead)?Collections.singleton(Integer.valueOf(match.getReferenceNumber())):Collections.emptySet());
    }

    /**
     * Always empty, so no match has a single-position result here.
     */
    @Override
    public Optional<Integer> positionOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        return Optional.empty();
    }

    @Override
    public boolean hasEntries() {
        return false;
    }

    @Override
    protected void finish() {
    }

    /**
     * Reports every match as having positions, without consulting positionsOf.
     */
    @Override
    public boolean hasNoPositions(CasBuilder.MatchInfo match) {
        return false;
    }

    @Override
    public Collection<String> adjustedNames() {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> rejectedNames() {
        return Collections.emptySet();
    }

    @Override
    public int rejectionCount() {
        return 0;
    }

    @Override
    public int featureCount() {
        return 0;
    }

    /**
     * Counts every match, with no grouping of identical spans.
     */
    @Override
    public int countUniqueMatches(List<CasBuilder.MatchInfo> matches, boolean secondRead) {
        return matches.size();
    }

    /**
     * Unlike GeneTranscriptIndex there is no floor of 1, so two empty lists give 0.
     */
    @Override
    public int maxCount(List<CasBuilder.MatchInfo> firstMatches, List<CasBuilder.MatchInfo> secondMatches) {
        return Math.max(firstMatches.size(), secondMatches.size());
    }
}
