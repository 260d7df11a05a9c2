/*
 * Describes an experiment table by row: the genome, plus each row's region, chromosome and
 * chromosome name, which the track-building algorithm reads per row.
 */
package com.zalvevio.genomics.base.algo.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface ExperimentGenomeInfo {
   Genome getGenome();

   Region getRegion(int row);

   Chromosome getChromosome(int row);

   String getChromosomeName(int row);
}
