package com.zalvevio.api.clc.datatypes.bioinformatics.blast.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;

/**
 * Return properties about the hit in a BLAST result table
 * 
 *
 */
public interface BlastOutputTableModelHitProperties {
	/**
	 * Implemented by both BLAST table models, so per-row hit details can be read from either the
	 * same way.
	 */
	public boolean isSnp();
	
	public BlastHit getBlastHit(int row);

	public String getSeqId(int row);
	
	public String getPDBId(int row);
	
	public String getAccession(int row);
}
