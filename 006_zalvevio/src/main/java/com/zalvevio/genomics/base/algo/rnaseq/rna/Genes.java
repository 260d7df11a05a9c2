/*
 * Feeds every gene of the reference genes track into an expression builder, one chromosome at a
 * time in genome order. For each chromosome the builder gets startChromosome with a running index,
 * then addGene for each feature, then endChromosome, so the builder must accept that bracketed
 * call order. Progress is genes passed so far over the total summed across all tracklets.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;

public final class Genes {

  private final Genome genome;
  private final FeatureTrack genes;
  private int geneCount = 0;

  Genes(ReferencesRnaSeq references) {
    genome = references.getGenome();
    genes = references.getGenesTrack();
  }

  void addGenes(Activity activity, RnaSeqExpressionBuilder builder) throws AlgoException, InterruptedException {
    int total = getFeatureCount(genes);
    // Zero-based position of the chromosome in genome iteration order, handed to startChromosome.
    int chrIndex = 0;
    for(Chromosome c : genome) {
      FeatureTracklet tracklet = genes.getTracklet(c);
      builder.startChromosome(chrIndex);
      for(Feature f : tracklet) {
        builder.addGene(f);
        geneCount++;
        // check for cancellation and report progress every 256 genes
        if((geneCount & 0xff) == 0) {
          activity.checkStop();
          // For example, after 512 of 2048 genes this reports 0.25.
          activity.setProgress((double) geneCount / total);
        }
      }
      builder.endChromosome();
      chrIndex++;
    }
  }

  private int getFeatureCount( FeatureTrack track) {
    int count = 0;
    for(Chromosome c : track.getGenome()){
      count += track.getTracklet(c).getFeatureCountIfKnown().intValue();
    }
    return count;
  }

}
