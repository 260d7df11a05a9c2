/*
 * Read-only view of one transcript: chromosome, transcript index, id, name and its gene's index.
 */
package com.zalvevio.api.genomics.base.rnaseq.definition;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

public interface TranscriptDefinition {
    Chromosome getChromosome();

    int getTranscriptIndex();
    
	String getId();
	
	String getName();

    int getGeneIndex();
}
