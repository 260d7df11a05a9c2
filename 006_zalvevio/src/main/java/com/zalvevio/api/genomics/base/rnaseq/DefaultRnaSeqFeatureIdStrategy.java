/*
 * Feature-id strategy that forwards each gene and transcript id lookup to FeatureNameUtils
 * unchanged, and reports linking by both name and transcript-held gene id.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureNameUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The default strategy relying on {@link FeatureNameUtils}
 */
public class DefaultRnaSeqFeatureIdStrategy implements RnaSeqFeatureIdStrategy {

	/**
	 * Shared stateless instance; RnaSeqInput.Builder uses it when no featureIdStrategy is set.
	 */
	public static final DefaultRnaSeqFeatureIdStrategy DEFAULT = new DefaultRnaSeqFeatureIdStrategy();

	@Override
	public String getGeneId(final Feature geneFeature) {
		return FeatureNameUtils.getGeneId(geneFeature);
	}

	@Override
	public String getTranscriptId(final Feature transcriptFeature) {
		return FeatureNameUtils.getTranscriptId(transcriptFeature);
	}

	@Override
	public Collection<String> getGeneIdsOnTranscript(final Feature transcriptFeature) {
		return FeatureNameUtils.getGeneIdsOnTranscript(transcriptFeature);
	}

	/**
	 * Lists NAME before ID_ON_TRANSCRIPT; Arrays.asList gives a new fixed-size list per call, so
	 * callers cannot add or remove modes.
	 */
	@Override
	public List<TranscriptToGeneLinkMode> getTranscriptToGeneLinkModes() {
		return Arrays.asList(TranscriptToGeneLinkMode.NAME,
				TranscriptToGeneLinkMode.ID_ON_TRANSCRIPT);
	}

}
