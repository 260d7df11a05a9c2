/*
 * Read-only view of one gene: chromosome, id, name and gene index.
 */
package com.zalvevio.api.genomics.base.rnaseq.definition;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

public interface GeneDefinition {
    Chromosome getChromosome();

    String getId();
    
	String getName();

    int getGeneIndex();
}
