/*
 * Supplies the match consumer indexes for non-cluster mapping: matches go to a
 * GenomeMatchConsumerIndex built with a DeNovoAssemblyStrategy from the parameters, reads go to a
 * ChromosomeTrackMatchConsumerIndex over the genome, and isClusterBased reports false.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.genomics.base.algo.assembly.cell.ChromosomeTrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.DeNovoAssemblyStrategy;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex;

public class MatchConsumerIndexFactory implements ConsumerIndexFactory {

  @Override
  public CasMatchResult.MatchConsumerIndex createMatchConsumerIndex(Genome refGenome, AlgoParameters params) throws InterruptedException {
    return new GenomeMatchConsumerIndex(refGenome, new DeNovoAssemblyStrategy(params));
  }

  @Override
  public CasMatchResult.MatchConsumerIndex createReadConsumerIndex(Genome genome, AlgoParameters parameters) throws InterruptedException {
    // The parameters are not read here; the read index depends only on the genome.
    return new ChromosomeTrackMatchConsumerIndex(genome);
  }

  @Override
  public boolean isClusterBased() {
    return false;
  }

}
