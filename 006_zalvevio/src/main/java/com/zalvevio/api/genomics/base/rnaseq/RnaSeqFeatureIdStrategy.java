package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collection;
import java.util.List;

/**
 * Defines strategy for obtaining transcript and gene ids from transcript and gene {@link Feature}s.
 *
 */
public interface RnaSeqFeatureIdStrategy {

	/**
	 * Get a gene id
	 * @param geneFeatureGene Gene feature
	 * @return ID
	 */
	public String getGeneId(final Feature geneFeatureGene);

	/**
	 * Get transcript id
	 * @param transcriptFeature Transcript feature
	 * @return Transcript id
	 */
	public String getTranscriptId(final Feature transcriptFeature);

	/**
	 * Get the id of genes defined on a transcript feature
	 * @param transcriptFeature Transcript feature
	 * @return Ids of genes defined on transcript feature
	 */
	public Collection<String> getGeneIdsOnTranscript(final Feature transcriptFeature);

	/**
	 * An enumeration describing mode of linking from transcript to gene.
	 *
	 */
	public enum TranscriptToGeneLinkMode {
		/**
		 * Link by name
		 */
		NAME,
		/**
		 * Link by the gene id held on the transcript feature
		 */
		ID_ON_TRANSCRIPT
	}

	/**
	 * Get list of link modes
	 * @return The modes
	 */
	public List<TranscriptToGeneLinkMode> getTranscriptToGeneLinkModes();

}
