/*
 * Treats every reference sequence as one gene with no transcripts. Each added chromosome becomes a
 * gene spanning its full length on the plus strand, indexed in the order addChromosome is called.
 * Gene, transcript and chromosome-boundary callbacks are ignored, and transcript lookups return
 * nothing. A match maps to the gene whose index equals its reference number, so gene indexes line
 * up with matches only when references are added in the same order as they are numbered in
 * matches.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.genomics.base.algo.rnaseq.rna.computer.RnaSeqInterpreterAsRnaSeqParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class RnaSeqExpressionChrAreGenes extends AbstractRnaExpression {
    /**
     * Next gene index to assign; it starts at 0 and is incremented once per added chromosome.
     */
    private int index;

    RnaSeqExpressionChrAreGenes(final RnaSeqExpressionBuilderInput input) {
        super(input);
        index = 0;
    }

    /**
     * Convenience constructor that wraps the interpreter as parameters; the hit consumer and
     * strategies keep the Builder defaults.
     */
    RnaSeqExpressionChrAreGenes(final Genome genome,
                                final RnaSeqInterpreter parms,
                                final int numSpikeIns,
                                final boolean countExpressionValuesFromUmis) {
        this(
                RnaSeqExpressionBuilderInput.begin()
                        .genome(genome)
                        .parameters(new RnaSeqInterpreterAsRnaSeqParameters(parms))
                        .numSpikeIns(numSpikeIns)
                        .countExpressionValuesFromUmi(countExpressionValuesFromUmis)
                        .finish()
        );
    }

    @Override
    public void startChromosome(int chrIndex) {
        // do nothing
    }

    @Override
    public void addChromosome(final Chromosome chr) {
        final Region r;
        // Gene region covering the whole reference, e.g. a chromosome of length 5000 gives a PLUS
        // region from 0 to 5000.
        r = new Region(0, chr.getLength(), Region.Strand.PLUS);
        this.addGeneInfo(index, chr.getName(), r, null);
        ++index;
    }

    @Override
    public void addGene(Feature gene) {
        // do nothing
    }

    @Override
    public boolean addTranscript(Feature transcript) {
        // Rejects every transcript, since each reference is already a gene in its own right.
        return false;
    }

    @Override
    public void endChromosome() {
        // do nothing
    }

    @Override
    public Set<Integer> geneIndex(final RnaSeqMatchInfo mi,
                                  final RnaSeqInterpreter.StrandSpecific strand,
                                  final boolean secondOfPair) {

        // Genes are always on PLUS, so the strand-specific setting decides from the read's
        // orientation and mate whether the match counts.
        if (strand.rightStrand(Region.Strand.PLUS, mi.isReversed(), secondOfPair)) {
            // The match's reference number is used directly as the gene index assigned in
            // addChromosome.
            return Collections.singleton(mi.getReferenceNumber());
        }
        return Collections.emptySet();
    }

    @Override
    public Optional<Integer> transcriptIndex(RnaSeqMatchInfo mi, RnaSeqInterpreter.StrandSpecific strand, boolean firstOfPair) {
        return Optional.empty();
    }

    @Override
    public boolean hasTranscripts() {
        return false;
    }

    @Override
    protected void doneSetupInner() {
        //do nothing
    }

    @Override
    public boolean isIntergenic(RnaSeqMatchInfo mi) {
        // No match is intergenic, because each reference is fully covered by its own gene.
        return false;
    }

    @Override
    public Collection<String> getResizedGenes() {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getResizedTranscripts() {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getInvalidCircularTranscripts() {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getCouldNotBeAssignedGeneTranscripts() {
        return Collections.emptySet();
    }

    @Override
    public int getMaxTranscriptsPerGene() {
        return 0;
    }

    @Override
    public int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair){
        // Counts each match as one hit; secondOfPair does not affect the result.
        return matches.size();
    }

    @Override
    public int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight) {
        // For a pair, the longer mate list sets the count, e.g. 2 left and 3 right matches give 3.
        return Math.max(matchesLeft.size(), matchesRight.size());
    }

}
