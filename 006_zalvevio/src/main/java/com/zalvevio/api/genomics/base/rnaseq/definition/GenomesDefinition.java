package com.zalvevio.api.genomics.base.rnaseq.definition;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

/**
 * Only the main genome carries no null note; callers must null-check the spike-in and original
 * genomes.
 */
public interface GenomesDefinition {
    Genome getGenome();
    
    /**
     * Can return null if there is no spike-in genome
     */
    Genome getSpikeInGenome();
    
    /**
     * Can return null if there is no original genome
     */
    Genome getOriginalGenome();
}
