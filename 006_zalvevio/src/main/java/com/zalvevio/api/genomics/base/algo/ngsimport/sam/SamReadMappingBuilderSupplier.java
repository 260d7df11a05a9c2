/*
 * Abstracts how the SAM importer obtains a read-mapping builder for given input.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam;

import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SamNgsImportParams;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.AbstractSamReadMapBuilder;

public interface SamReadMappingBuilderSupplier {
  /**
   * Returns a builder for the given SAM string and genome, configured by the SAM import
   * parameters.
   */
  AbstractSamReadMapBuilder<? extends NucleotideSequenceMappingObject> createBuilder(String samString, Genome base, SamNgsImportParams params);
}
