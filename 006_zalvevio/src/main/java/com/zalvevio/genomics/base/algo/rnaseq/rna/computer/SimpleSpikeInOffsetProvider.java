/*
 * Counts the genes that lie on the original genome's chromosomes and reports that count as the
 * spike-in offset. Genes on any other chromosome are skipped, and transcripts are ignored. Once
 * preparation ends, it checks that no counted gene index reaches the count.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.rnaseq.definition.GenomesDefinition;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.PreparedReferencesConsumer;

class SimpleSpikeInOffsetProvider implements PreparedReferencesConsumer, SpikeInOffsetProvider {

  private final Genome originalGenome;

  public SimpleSpikeInOffsetProvider(GenomesDefinition genomesDefinition) {
    this.originalGenome = genomesDefinition.getOriginalGenome();
  }

  /**
   * Grows with each original gene passed to onGenes; a gene reported twice is counted twice.
   */
  private int geneCount = 0;
  /**
   * Starts at -1, so with no genes at all the end check compares -1 with 0 and passes.
   */
  private int maxGeneIndex = -1;

  @Override
  public int getSpikeInOffset() {
    return geneCount;
  }

  @Override
  public void onGenes(Chromosome chr, Iterable<? extends GeneStat> genes) {
    if (originalGenome.getChromosomes().contains(chr)) {
      for (GeneStat gene : genes) {
        geneCount++;
        final int geneIndex = gene.getGeneIndex();
        maxGeneIndex = Math.max(maxGeneIndex, geneIndex);
      }
    }
  }

  @Override
  public void onTranscripts(Chromosome chr, Iterable<? extends TranscriptStat> transcripts) {
  }

  @Override
  public void endPreparedReferences() {
    // Indices must fit in 0 to geneCount-1, or subtracting the offset would send an original gene
    // into the spike-in range. For example, 100 genes with a maximum index of 100 throw.
    if (maxGeneIndex >= geneCount) {
      throw new IllegalStateException("Encountered gene with index " + maxGeneIndex + " vs gene count " + geneCount);
    }

  }
}
