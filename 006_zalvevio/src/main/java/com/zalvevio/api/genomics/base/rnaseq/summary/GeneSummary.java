package com.zalvevio.api.genomics.base.rnaseq.summary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Summary of gene expression.
 */
public interface GeneSummary {

	/**
	 * Matches GeneDefinition#getGeneIndex; the expression track handler uses it to look up the
	 * gene's chromosome.
	 */
	int getGeneIndex();

	int getUniqueCount();

	int getUniqueExonCount();

	int getUniqueExonExonCount();

	int getUniqueIntronCount();

	int getSharedCount();

	int getSharedExonCount();

	int getSharedExonExonCount();

	int getSharedIntronCount();

	/**
	 * @return transcripts per million
	 */
	double getTpm();

	/**
	 * @return reads per kilobase per million.
	 */
	double getRpkm();

	Feature asFeature();
}
