package com.zalvevio.api.genomics.base.rnaseq.summary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Summary of transcript expression.
 */
public interface TranscriptSummary {

	/**
	 * The index of the transcript, which can be used to obtain the transcript
	 * definition from
	 * {@link RnaSeqDefinitionReceiver#transcriptDefinitions(Iterable)}.
	 */
	public abstract int getTranscriptIndex();

	/**
	 * @return transcripts per million
	 */
	double getTpm();

	/**
	 * @return reads per kilobase per million.
	 */
	double getRpkm();

	/**
	 * @return relative reads per kilobase per million.
	 */
	double getRelativeRpkm();

	/**
	 * Transcript level count.
	 * 
	 * @return count.
	 */
	int getUniqueCount();

	/**
	 * Transcript level count.
	 * 
	 * @return count.
	 */
	int getUniqueExonCount();

	/**
	 * Transcript level count.
	 * 
	 * @return count.
	 */
	int getUniqueExonExonCount();

	/**
	 * Shared count.
	 * 
	 * @return count.
	 */
	int getSharedCount();

	/**
	 * Shared count.
	 * 
	 * @return count.
	 */
	int getSharedExonCount();

	/**
	 * Shared count.
	 * 
	 * @return count.
	 */
	int getSharedExonExonCount();

	/**
	 * The feature placed on the transcript expression track; the track handler files it under the
	 * chromosome of the TranscriptDefinition with the same transcript index.
	 */
	Feature asFeature();
}
