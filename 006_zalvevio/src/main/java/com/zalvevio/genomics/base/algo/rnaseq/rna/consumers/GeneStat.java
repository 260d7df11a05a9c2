package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Per-gene read counts, split into unique and shared, each broken down into exon, exon-exon and
 * intron counts, plus TPM and RPKM.
 */
public interface GeneStat {

	public Feature asFeature(RnaSeqInterpreter.ExpressionValue e);

	/** @return Returns the geneIndex. */
	public int getGeneIndex();

	/** @return the id */
	public String getId();

	/** @return the name */
	public String getName();

	public int getUniqueCount();

	/** @return the uniqueExonCount */
	public int getUniqueExonCount();

	public int getUniqueExonExonCount();

	/** @return Returns the uniqueIntronCount. */
	public int getUniqueIntronCount();

	/** @return the sharedCount */
	public int getSharedCount();

	/** @return Returns the sharedExonCount. */
	public int getSharedExonCount();

	public int getSharedExonExonCount();

	/** @return Returns the sharedIntronCount. */
	public int getSharedIntronCount();

	public double getTpm();

	public double getRpkm();
}
