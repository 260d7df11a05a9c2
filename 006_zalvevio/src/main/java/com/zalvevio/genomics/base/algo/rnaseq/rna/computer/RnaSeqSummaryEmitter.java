/*
 * Wraps per-chromosome gene, transcript and spike-in statistics from an RnaSeqExpressionBuilder as
 * summary views and hands them to an RnaSeqSummaryReceiver. Three iterables share the
 * PerChromosomeIteratorToSingleIterable base. Each is built over a genome, fetches a chromosome's
 * stats with getForChromosome and turns each stat into a summary with transform. The summary
 * classes copy no counts; every getter reads the wrapped stat when it is called. Spike-ins are
 * read through the same gene accessor as real genes, so their indices are shifted down by an
 * offset to give spike-in indices.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.summary.GeneSummary;
import com.zalvevio.api.genomics.base.rnaseq.summary.RnaSeqSummaryReceiver;
import com.zalvevio.api.genomics.base.rnaseq.summary.SpikeInSummary;
import com.zalvevio.api.genomics.base.rnaseq.summary.TranscriptSummary;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;

import java.util.Iterator;

class RnaSeqSummaryEmitter {

  /**
   * Emits gene summaries unconditionally, then transcript and spike-in summaries only when the
   * references enable them. The receiver gets lazy iterables, so stats are pulled from the source
   * only when it iterates.
   */
  public static void produceSummaries(ReferencesRnaSeq references, SpikeInOffsetProvider spikeInOffsetProvider, RnaSeqParameters parameters, RnaSeqExpressionBuilder source, RnaSeqSummaryReceiver target) {
    final Genome originalGenome = references.getOriginalGenome();
    final RnaSeqInterpreter.ExpressionValue expressionValue = parameters.getExpressionValue();
    // Gene and transcript summaries are built over the original genome, so spike-in chromosomes
    // are not visited here.
    target.geneSummaries(new GeneSummariesIterable(originalGenome, source, expressionValue));
    if (references.isIncludeTranscripts()) {
      target.transcriptSummaries(new TranscriptSummariesIterable(originalGenome, source, expressionValue));
    }
    if (references.isIncludeSpikeIns()) {
      SpikeInOffsetProvider.assertSeparateGeneAndSpikeIns();
      final Genome spikeInGenome = references.getSpikeInGenome();
      // The offset is read once, at this point. With SimpleSpikeInOffsetProvider it equals the
      // number of original genes counted so far, so it is complete only after every original
      // chromosome has reached onGenes.
      int spikeInOffset = spikeInOffsetProvider.getSpikeInOffset();
      target.spikeInSummaries(new SpikeInSummariesIterable(spikeInGenome, source, spikeInOffset));
    }
  }

  /**
   * Walks the original genome's chromosomes and yields one GeneSummary per GeneStat the builder
   * reports for each.
   */
  private static class GeneSummariesIterable extends PerChromosomeIteratorToSingleIterable<GeneStat, GeneSummary> {
    private final RnaSeqExpressionBuilder source;
    private final RnaSeqInterpreter.ExpressionValue expressionValue;

    public GeneSummariesIterable(Genome originalGenome, RnaSeqExpressionBuilder source, RnaSeqInterpreter.ExpressionValue expressionValue) {
      super(originalGenome);
      this.source = source;
      this.expressionValue = expressionValue;
    }

    @Override
    protected Iterator<? extends GeneStat> getForChromosome(Chromosome chr) {
      return source.getGenesWhenDone(chr);
    }

    @Override
    protected GeneSummary transform(Chromosome chr, GeneStat source) {
      // The chromosome is not needed here because the stat carries its own gene index.
      return new GeneSummaryImpl(source, expressionValue);
    }
  }

  /**
   * A read-only view over one GeneStat. It splits counts into unique and shared reads, each
   * further split into exon, exon-exon and intron counts.
   */
  private static class GeneSummaryImpl implements GeneSummary {
    private final GeneStat source;
    private final RnaSeqInterpreter.ExpressionValue expressionValue;

    public GeneSummaryImpl(GeneStat source, RnaSeqInterpreter.ExpressionValue expressionValue) {
      this.source = source;
      this.expressionValue = expressionValue;
    }

    @Override
    public int getGeneIndex() {
      return source.getGeneIndex();
    }

    @Override
    public int getUniqueCount() {
      return source.getUniqueCount();
    }

    @Override
    public int getUniqueExonCount() {
      return source.getUniqueExonCount();
    }

    @Override
    public int getUniqueExonExonCount() {
      return source.getUniqueExonExonCount();
    }

    @Override
    public int getUniqueIntronCount() {
      return source.getUniqueIntronCount();
    }

    @Override
    public int getSharedCount() {
      return source.getSharedCount();
    }

    @Override
    public int getSharedExonCount() {
      return source.getSharedExonCount();
    }

    @Override
    public int getSharedExonExonCount() {
      return source.getSharedExonExonCount();
    }

    @Override
    public int getSharedIntronCount() {
      return source.getSharedIntronCount();
    }

    @Override
    public double getTpm() {
      return source.getTpm();
    }

    @Override
    public double getRpkm() {
      return source.getRpkm();
    }

    @Override
    public Feature asFeature() {
      // The stored expression value chosen in the parameters is passed through, so features from
      // every gene use the same setting.
      return source.asFeature(expressionValue);
    }
  }

  /**
   * Like the gene iterable, but it yields TranscriptSummary views built from the builder's
   * transcript stats.
   */
  private static class TranscriptSummariesIterable extends PerChromosomeIteratorToSingleIterable<TranscriptStat, TranscriptSummary> {
    private final RnaSeqExpressionBuilder source;
    private final RnaSeqInterpreter.ExpressionValue expressionValue;

    public TranscriptSummariesIterable(Genome originalGenome, RnaSeqExpressionBuilder source, RnaSeqInterpreter.ExpressionValue expressionValue) {
      super(originalGenome);
      this.source = source;
      this.expressionValue = expressionValue;
    }

    @Override
    protected Iterator<? extends TranscriptStat> getForChromosome(Chromosome chr) {
      return source.getTranscriptsWhenDone(chr);
    }

    @Override
    protected TranscriptSummary transform(Chromosome chr, TranscriptStat source) {
      return new TranscriptSummaryImpl(source, expressionValue);
    }
  }

  /**
   * A view over one TranscriptStat. It has no intron counts, unlike the gene view, and adds a
   * relative RPKM.
   */
  private static class TranscriptSummaryImpl implements TranscriptSummary {
    private final TranscriptStat source;
    private final RnaSeqInterpreter.ExpressionValue expressionValue;

    public TranscriptSummaryImpl(TranscriptStat source, RnaSeqInterpreter.ExpressionValue expressionValue) {
      this.source = source;
      this.expressionValue = expressionValue;
    }

    @Override
    public int getTranscriptIndex() {
      return source.getTranscriptIndex();
    }

    @Override
    public double getTpm() {
      return source.getTpm();
    }

    @Override
    public double getRpkm() {
      return source.getRpkm();
    }

    @Override
    public double getRelativeRpkm() {
      return source.getRelativeRpkm();
    }

    @Override
    public int getUniqueCount() {
      return source.getUniqueCount();
    }

    @Override
    public int getUniqueExonCount() {
      return source.getUniqueExonCount();
    }

    @Override
    public int getUniqueExonExonCount() {
      return source.getUniqueExonExonCount();
    }

    @Override
    public int getSharedCount() {
      return source.getSharedCount();
    }

    @Override
    public int getSharedExonCount() {
      return source.getSharedExonCount();
    }

    @Override
    public int getSharedExonExonCount() {
      return source.getSharedExonExonCount();
    }

    @Override
    public Feature asFeature() {
      return source.asFeature(expressionValue);
    }
  }

  /**
   * Walks the spike-in genome rather than the original one, but uses the same builder gene
   * accessor. Each spike-in therefore arrives as a GeneStat and keeps its shared gene index.
   */
  private static class SpikeInSummariesIterable extends PerChromosomeIteratorToSingleIterable<GeneStat, SpikeInSummary> {
    private final RnaSeqExpressionBuilder source;
    private final int spikeInOffset;

    public SpikeInSummariesIterable(Genome spikeInGenome, RnaSeqExpressionBuilder source, int spikeInOffset) {
      super(spikeInGenome);
      this.source = source;
      this.spikeInOffset = spikeInOffset;
    }

    @Override
    protected Iterator<? extends GeneStat> getForChromosome(Chromosome chr) {
      return source.getGenesWhenDone(chr);
    }

    @Override
    protected SpikeInSummary transform(Chromosome chr, GeneStat source) {
      return new SpikeInSummaryImpl(source, spikeInOffset);
    }
  }

  /**
   * Exposes only the spike-in index, TPM and RPKM from the underlying GeneStat.
   */
  private static class SpikeInSummaryImpl implements SpikeInSummary {
    private final GeneStat source;
    private final int spikeInOffset;

    public SpikeInSummaryImpl(GeneStat source, int spikeInOffset) {
      this.source = source;
      this.spikeInOffset = spikeInOffset;
    }

    @Override
    public int getSpikeInIndex() {
      // Maps the shared gene index space to a zero-based spike-in index. For example, with 100
      // original genes the offset is 100, so gene index 103 gives spike-in index 3.
      return source.getGeneIndex() - spikeInOffset;
    }

    @Override
    public double getTpm() {
      return source.getTpm();
    }

    @Override
    public double getRpkm() {
      return source.getRpkm();
    }
  }
}
